/*
 * Groups small first/last-range tasks of a patch-type group that share a target URL, so one parent
 * task fetches a run of neighbouring ranges. It filters candidates, buckets them by targeturl and
 * sorts each bucket by first. A labeling pass then marks each task Parent, Child or None under a
 * byte budget (mergemax) and a gap limit (mergespace), and a second pass gives each parent its
 * children and an inclusive range string. Parents are finally replaced by ClientMergeItemTask in
 * place within group.itemTasks.
 */
package com.dev.downloader.utils;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.task.ClientMergeItemTask;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MultiRangeClientMerger3 {

    private static int getSizeLimit(GroupTask group) {
        return group.base.mergemax;
    }

    private static int getDistance(GroupTask group) {
        return group.base.mergespace;
    }

    /**
     * Changes group.itemTasks and the tasks' merge fields in place; returns with nothing changed
     * when the type is not patch, rammode is on or mergemode is off.
     */
    public static void process(final GroupTask group) {
        if (!group.base.isPatchType()) {
            // 非patch类型, 不合并
        }
        else if (group.base.rammode) {
            // 内存模式, 不合并
        }
        else if (!group.base.mergemode) {
            // 未开启合并模式
        }
        else {
            final int sizeLimit = getSizeLimit(group);
            final int distance = getDistance(group);

            final ItemTask[] tasks = group.itemTasks;
            final List<ItemTask> candicates = new LinkedList<ItemTask>();
            for (ItemTask task : tasks) {
                if (!task.downFile.isFirstLastType()) {
                    continue;
                }
                // 非renew且fmFileLength>0的不合并
                if (!task.downFile.isRenew() && task.downFile.fmFileLength() > 0) {
                    continue;
                }
                // Files of mergemax bytes or more stay alone, as do finished ones.
                if (task.downFile.size() >= sizeLimit) {
                    continue;
                }
                // 已下载完成的不合并
                else if (task.downFile.dlFinished()) {
                    continue;
                }

                candicates.add(task);
            }

            // Keyed by targeturl, so only ranges of the same file can join.
            Map<String, List<ItemTask>/*sorted*/> coll = new HashMap<String, List<ItemTask>>();
            final Comparator<ItemTask> comparator = new Comparator<ItemTask>() {
                public int compare(ItemTask task1, ItemTask task2) {
                    return Long.compare(task1.downFile.first, task2.downFile.first);
                }
            };
            for (ItemTask candicate : candicates) {
                List<ItemTask> list = coll.get(candicate.downFile.targeturl);
                if (list == null) {
                    list = new LinkedList<ItemTask>();
                    coll.put(candicate.downFile.targeturl, list);
                }
                list.add(candicate);
            }
            for (Map.Entry<String, List<ItemTask>> entry : coll.entrySet()) {
                final List<ItemTask> list = entry.getValue();
                if (1 >= list.size()) {
                    continue;
                }
                // Ascending first is needed by the gap test below, which compares each start with
                // the previous task's last.
                Collections.sort(list, comparator);
            }

            for (Map.Entry<String, List<ItemTask>> entry : coll.entrySet()) {
                final List<ItemTask> list = entry.getValue();
                if (1 >= list.size()) {
                    continue;
                }
                // 1. 标注parent/none (如果child size为0, 则将parent改为none)
                // 1.1 计算当前parent
                ItemTask lastNode = null;
                long childSize = 0;
                long last = 0;
                for (ItemTask task : list) {
                    long size = task.downFile.size();
                    // Example: mergemax 100, mergespace 10, tasks (first,last,size) A(0,30,30),
                    // B(35,60,25), C(100,120,20). A starts a parent with budget 70; B fits (25≤70,
                    // gap 5≤10) and becomes Child, leaving 45; C's gap 40 exceeds 10, so C starts
                    // a new parent.
                    boolean isParent = size > childSize || 0 >= childSize;
                    // A task starting before the previous task's last, an overlap, also starts a
                    // new parent.
                    if (isParent || task.downFile.first - last > distance || task.downFile.first < last) {
                        // A parent followed directly by another parent got no children, so it is
                        // demoted to None.
                        if (lastNode != null && MultiRangeState.Parent == lastNode.multiRangeState) {
                            lastNode.multiRangeState = MultiRangeState.None;
                        }
                        childSize = sizeLimit;
                        isParent = true;
                    }
                    else {
                        isParent = false;
                    }
                    task.multiRangeState = isParent ? MultiRangeState.Parent : MultiRangeState.Child;
                    childSize -= size;
                    last = task.downFile.last;
                    lastNode = task;
                }
                // The list holds two or more tasks, so lastNode is set here.
                if (MultiRangeState.Parent == lastNode.multiRangeState) {
                    lastNode.multiRangeState = MultiRangeState.None;
                }

                List<ItemTask> chidrenlist = new LinkedList<ItemTask>();
                lastNode = null;
                ItemTask tail = null;

                // 1.2 计算parent其子节点信息
                for (ItemTask task : list) {
                    if (MultiRangeState.Parent == task.multiRangeState) {
                        // set the previous parent's children
                        if (lastNode != null && chidrenlist.size() > 0) {
                            lastNode.multiChildTasks = chidrenlist.toArray(new ItemTask[0]);
                            // Range runs from the parent's first to the last child's last minus
                            // one, inclusive; the example gives "0-59".
                            lastNode.multiRange = lastNode.downFile.first + "-" + (tail.downFile.last - 1);
                        }
                        // The labeling pass leaves a Child after each remaining Parent, so this
                        // throw only fires if that pass stops holding that rule.
                        if (tail != null && chidrenlist.isEmpty()) {
                            throw new IllegalStateException("children is empty");
                        }
                        chidrenlist.clear();
                        chidrenlist = new LinkedList<ItemTask>();
                        lastNode = task;
                    }
                    else if (MultiRangeState.Child == task.multiRangeState) {
                        chidrenlist.add(task);
                        tail = task;
                    }
                }
                // the last parent
                if (lastNode != null && chidrenlist.size() > 0) {
                    lastNode.multiChildTasks = chidrenlist.toArray(new ItemTask[0]);
                    lastNode.multiRange = lastNode.downFile.first + "-" + (tail.downFile.last - 1);
                }
            }

            // Parents are swapped at their own index; children and None tasks keep their original
            // objects.
            for (int i = 0 ; i != tasks.length ; ++i) {
                final ItemTask task = tasks[i];
                if (MultiRangeState.Parent == task.multiRangeState) {
                    tasks[i] = new ClientMergeItemTask(task);
                }
            }
        }
    }
}
