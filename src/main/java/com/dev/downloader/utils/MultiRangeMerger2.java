/*
 * Merges first/last-range tasks of a non-Other group that share a target URL when the group's
 * config enables multi-range. Candidates are bucketed by targeturl and sorted by first. A labeling
 * pass marks Parent, Child or None under a fixed budget of 4 MiB and 1000 tasks per parent, with
 * no gap limit and a size of last minus first. A second pass attaches children and builds a
 * comma-separated list of every piece's range. Parents are then replaced by MultiRangeItemTask in
 * group.itemTasks.
 */
package com.dev.downloader.utils;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.MultiRangeItemTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MultiRangeMerger2 {

    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes per parent run, the parent's own size included.
     */
    private static final int SIZE_LIMIT = 4 * 1024 * 1024;
    /**
     * The parent is counted too, since childCnt also drops by one for it.
     */
    private static final short CNT_LIMIT = 1000;

    public static void process(final GroupTask group) {
        if (group.base.isOtherType()) {
            // Other类型, 不合并
        }
        else if (group.base.rammode) {
            // 内存模式, 不合并
        }
        else if (!group.base.mergemode) {
            // 未开启合并模式
        }
        else {
            ConfigModel2 cm = group.base.config;
            // Without a ConfigModel2 whose multiRange is enabled, it logs and leaves every task
            // unchanged.
            if (cm == null || cm.multiRange == null || !cm.multiRange.enable) {
                LogUtil.i("MultiRangeMerger2", "config multi-range disabled");
                return;
            }

            final ItemTask[] tasks = group.itemTasks;
            final List<ItemTask> candicates = new LinkedList<ItemTask>();
            for (ItemTask task : tasks) {
                if (!task.downFile.isFirstLastType()) {
                    continue;
                }
                // Unlike the client merger, no size or finished-state filter is applied here.
                if (task.downFile.fmFileLength() <= 0 || task.downFile.isRenew()) {
                    candicates.add(task);
                }
            }

            Map<String, List<ItemTask>/*sorted*/> coll = new HashMap<String, List<ItemTask>>();
            final Comparator<ItemTask> comparator = new Comparator<ItemTask>() {
                public int compare(ItemTask task1, ItemTask task2) {
                    return Long.compare(task1.downFile.first, task2.downFile.first);
                }
            };
            // key: 去重后的targeturl
            for (ItemTask candicate : candicates) {
                List<ItemTask> list = coll.get(candicate.downFile.targeturl);
                if (list == null) {
                    list = new LinkedList<ItemTask>();
                    coll.put(candicate.downFile.targeturl, list);
                }
                list.add(candicate);
            }
            // 每一个list按照first顺序排列
            for (Map.Entry<String, List<ItemTask>> entry : coll.entrySet()) {
                Collections.sort(entry.getValue(), comparator);
            }
            for (Map.Entry<String, List<ItemTask>> entry : coll.entrySet()) {
                final List<ItemTask> list = entry.getValue();
                if (1 >= list.size()) {
                    continue;
                }
                // 1. 标注parent/none (如果child size为0, 则将parent改为none)
                // 1.1 计算当前parent
                ItemTask lastNode = null;
                // childSize is an int compared with a long size, so the comparison widens it to
                // long.
                int childSize = 0;
                int childCnt = 0;
                for (ItemTask task : list) {
                    final long last = task.downFile.last;
                    // A task with negative last is skipped; lastNode and the budget carry over to
                    // the next task.
                    if (last < 0) {
                        // 没有结束位置, 跳过
                        continue;
                    }

                    final long size = last - task.downFile.first;
                    // Example: A(0,3000000) starts a parent, leaving 1,194,304 bytes;
                    // B(3000000,4000000) fits and becomes Child, leaving 194,304; C with size
                    // 500,000 exceeds that and starts a new parent. A task over 4 MiB drives
                    // childSize negative, so the next task always starts a parent and the big one
                    // is demoted.
                    boolean isParent = size > childSize || childCnt <= 0;
                    if (isParent) {
                        if (lastNode != null && MultiRangeState.Parent == lastNode.multiRangeState) {
                            lastNode.multiRangeState = MultiRangeState.None;
                        }
                        childSize = SIZE_LIMIT;
                        childCnt = CNT_LIMIT;
                        isParent = true;
                    }
                    else {
                        isParent = false;
                    }
                    task.multiRangeState = isParent ? MultiRangeState.Parent : MultiRangeState.Child;
                    childSize -= size;
                    --childCnt;
                    lastNode = task;
                }
                //这里就是所有的list中的最后一个
                if (lastNode != null && MultiRangeState.Parent == lastNode.multiRangeState) {
                    lastNode.multiRangeState = MultiRangeState.None;
                }

                List<ItemTask> chidrenlist = new LinkedList<ItemTask>();
                lastNode = null;

                // 1.2 计算parent其子节点信息
                for (ItemTask task : list) {
                    // Unlike the client merger, a parent found with no children is demoted to None
                    // here instead of throwing.
                    if (MultiRangeState.Parent == task.multiRangeState) {
                        if (lastNode != null) {

                            if(chidrenlist.size()>0) {
                                // set the previous parent's children
                                lastNode.multiChildTasks = chidrenlist.toArray(new ItemTask[0]);
                                lastNode.multiRange = getRange(lastNode);
                            }else{
                                // 没有子节点, 不合并
                                lastNode.multiRangeState = MultiRangeState.None;
                            }
                        }
                        chidrenlist.clear();
                        chidrenlist = new LinkedList<ItemTask>();
                        lastNode = task;
                    }
                    else if (MultiRangeState.Child == task.multiRangeState) {
                        chidrenlist.add(task);
                    }
                }
                // the last parent
                if (lastNode != null) {
                    if(chidrenlist.size()>0) {
                        lastNode.multiChildTasks = chidrenlist.toArray(new ItemTask[0]);
                        lastNode.multiRange = getRange(lastNode);
                    }else{
                        lastNode.multiRangeState = MultiRangeState.None;
                    }
                }
            }

            // Parents are swapped at their own index; other tasks keep their original objects.
            for (int i = 0 ; i != tasks.length ; ++i) {
                final ItemTask task = tasks[i];
                if (MultiRangeState.Parent == task.multiRangeState) {
                    tasks[i] = new MultiRangeItemTask(task);
                }
            }
        }
    }

    /**
     * Lists the parent's range and then each child's, each inclusive as first to last minus one;
     * e.g. a parent 0–3000000 and a child 3000000–4000000 give "0-2999999, 3000000-3999999".
     */
    private static String getRange(ItemTask task) {
        //当前就是Parent进来
        StringBuilder sb = new StringBuilder();
        final DownFile mainDl = task.downFile;
        sb.append(mainDl.first).append("-").append(mainDl.last - 1);
        for (ItemTask subTask : task.multiChildTasks) {
            final DownFile df = subTask.downFile;
            sb.append(", ").append(df.first).append("-").append(df.last - 1);
        }
        return sb.toString();
    }
}
