/*
 * Role of a file when ranges are combined into requests.
 */
package com.dev.downloader.constant;

/**
 * None: fetched alone; Parent: fetches its own range and its children's in one request; Child: carried by a parent.
 */
public enum MultiRangeState {
    None, Parent, Child
}
