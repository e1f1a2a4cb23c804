/*
 * Names every download outcome and event as a constant carrying a numeric code, an optional event
 * name (fn) and a readable description. Constants with fn "__DOWNLOAD_END__" are job-level
 * endings. Constants with a null fn are per-item results that other code stores in
 * ItemTask.finishState. The last three constants have neither fn nor description and are internal
 * states. Codes are not unique: 0 is shared by Success, JobSucDone, Cancel and others, and 9 by
 * both memory errors, so callers must compare constants, not codes, to tell them apart.
 */
package com.dev.downloader.constant;

public enum ErrorState {

	/**
	 * The five job endings share the same fn and differ only in code and description, so a
	 * listener keyed on fn receives all of them.
	 */
	JobSucDone(0, "__DOWNLOAD_END__", "successfully finished"),
	JobFailDone(1, "__DOWNLOAD_END__", "finished with failure"),
	JobCancel(12, "__DOWNLOAD_END__", "download cancel"),
	JobFailDoneForStorage(5, "__DOWNLOAD_END__", "failure for invalid storage"),
	JobFailDoneForNetwork(15, "__DOWNLOAD_END__", "failure for network exception"),
	
	JobQueueClear(0, "__DOWNLOAD_QUEUE_CLEAR__", "download queue cleared"),
	JobStart(-1, "__DOWNLOAD_START__", "download start"),
	
	/**
	 * Per-item results: fn is null, so these carry no event name of their own.
	 */
	Success(0, null, "download suc"), 
	LinkError(1, null, "link error"), 
	SizeError(2, null, "size error"), 
	HashError(3, null, "hash error"),
	WriteFileError(4, null, "write file error"), 
	SpaceNotEnough(5, null, "storage not enough"),  
	InternalMemoryNotEnough(9, null, "internal memory not enough"), 
	SingleFileTooLargeForInternalMemory(9, null, "file too large for memory"), 
	UnknownError(11, null, "unknown error"), 
	/**
	 * Cancel_But_No_Waiting reuses the queue-clear event name rather than the cancel one.
	 */
	Cancel(0, "__DOWNLOAD_CANCEL__", "download cancel"),
	Cancel_But_No_Downloading(1001, "__DOWNLOAD_CANCEL__", "no downloading jobs"),
	Cancel_But_No_Waiting(1002, "__DOWNLOAD_QUEUE_CLEAR__", "no queuing jobs"),
	ReadContentTimeout(1, null, "read timeout"),

	InvalidParams(0, "__DOWNLOAD_PARAMS_ERROR__", "invalid download param"),
	CfgFileDownloadFailed(0, "__DOWNLOAD_CONFIG_ERROR__", "get config file error"),
	InvalidDomain(1, "__DOWNLOAD_DNS_RESOLVE_FAIL__", "invalid domain or dns fail"),
	DnsTimeout(1, null, "dns timeout"),
	DownloadRetry(0, "__DOWNLOAD_RETRY__", "download retry"),
	InternalMemoryNotEnoughForJob(0, "__DOWNLOAD_MEMORY_LIMIT__", "memory limit exceed"),
	NetworkLost(0, "__DOWNLOAD_NETWORK_LOST__", "network lost or link reset"),
	SpaceNotEnoughForJob(0, "__DOWNLOAD_STORAGE_ERROR__", "storage not enough"),
	LocalCheck(0, "__DOWNLOAD_LOCAL_CHECK__", "checking local files"),
	JobRequestStart(0, "__DOWNLOAD_REQUEST_START__", "download request start"),
	
	/**
	 * Internal states use negative codes so they never equal any positive result code.
	 */
	Ready(-99, null, null),	
	WriteRetry(-100, null, null),
	MultiRangeError(-101, null, null);
	
	/**
	 * Narrowed from int to short in the constructor; every value declared here fits.
	 */
	public short code;
	public String fn;
    public String desc;

	ErrorState(int code, String fn, String desc) {
		this.code = (short) code;
		this.fn = fn;
		this.desc = desc;
	}
}
