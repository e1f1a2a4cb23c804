/*
 * Assigns mirror indexes to a group task's download files in proportion to mirror scores.
 * List-type groups get one pass over URLs containing ".update." and the project id. Patch-type
 * groups get three passes with their own markers, then split files above the configured size
 * threshold. Each pass only touches files with no mirror index yet, so a file claimed by an
 * earlier pass keeps its mirror.
 */
package com.dev.downloader.utils;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

public class PlMirrorDistribution4 {

    public static void distribute(GroupTask groupTask) {
        BaseModel base = groupTask.base;
        if (base.isPatchType()) {
            distributePatch(groupTask);
        } else if (base.isListType()) {
            distributeList(groupTask);
        }
    }

    private static void distributeList(GroupTask groupTask) {
        ConfigModel2 config = groupTask.base.config;
        // Without config or mirror settings, no file gets a mirror index.
        if (config == null) {
            return;
        }
        ConfigModel2.Mirror mirror = config.mirror;
        if (mirror == null) {
            return;
        }
        process(groupTask.itemTasks, mirror.update, ".update.", config.projectid);
    }

    private static void distributePatch(GroupTask groupTask) {
        ConfigModel2 config = groupTask.base.config;
        if (config == null) {
            return;
        }
        ConfigModel2.Mirror mirror = config.mirror;
        if (mirror == null) {
            return;
        }

        final ItemTask[] itemTasks = groupTask.itemTasks;
        process(itemTasks, mirror.gdl, ".gdl.", config.projectid);

        process(itemTasks, mirror.gph, ".gph.", config.projectid);

        process(itemTasks, mirror.gsf, ".gsf.", config.projectid);

        // file split
        for (ItemTask itemTask : itemTasks) {
            final long size = itemTask.downFile.size();
            // Splitting runs after the three passes on every item, whatever its URL, and only for
            // sizes strictly above the threshold.
            if (size > config.fileSplit.threshold) {
                itemTask.split(size);
            }
        }
    }

    /**
     * A file matches only when its URL contains every given string; a negative mirror index marks
     * it as unassigned.
     */
    private static void process(ItemTask[] tasks, final ConfigModel2.Mirror.Item[] mirrors, String... contains) {
        if (mirrors == null || mirrors.length == 0) {
            return;
        }

        final LinkedList<DownFile> linkedList = new LinkedList<>();
        for (ItemTask task : tasks) {
            final DownFile downFile = task.downFile;
            final String fileUrl = downFile.targeturl;
            if (contains(fileUrl, contains)) {
                if(downFile.getMirrorIndex() < 0){
                    linkedList.add(task.downFile);
                }
            }
        }
        if (linkedList.isEmpty()) {
            return;
        }

        int scoreTotal = 0;
        for (ConfigModel2.Mirror.Item item : mirrors) {
            scoreTotal += item.score;
        }
        // If all scores are zero or negative, every file is left unassigned.
        if (scoreTotal <= 0) {
            return;
        }
        final int fileCount = linkedList.size();
        int distAssign[] = new int[mirrors.length];
        for (int i = 0; i != distAssign.length; ++i) {
            // Integer division floors each quota, so the quotas can sum to less than the file
            // count. Example: scores 3 and 1 with 5 files give 3*5/4 = 3 and 1*5/4 = 1. Mirror 0
            // takes the 3 largest files and the last mirror takes the other 2.
            distAssign[i] = mirrors[i].score * fileCount / scoreTotal;
        }

        //按照文件大小倒序排列
        Collections.sort(linkedList, new Comparator<DownFile>() {
            @Override
            public int compare(DownFile lhs, DownFile rhs) {
                // Reversed arguments sort by descending size, so mirrors with quotas take the
                // biggest files first.
                return Long.compare(rhs.size(), lhs.size());
            }
        });

        int index = 0;
        // 第一个镜像没有分配名额时从第二个开始分发
        if (distAssign[0] <= 0) {
            index += 1;
        }
        // The last mirror has no quota loop; it takes whatever remains. A mirror whose quota is
        // 0 takes no file.
        for (int i = index; i < distAssign.length - 1; ++i) {
            final Iterator<DownFile> each = linkedList.iterator();
            while (distAssign[i] > 0 && each.hasNext()) {
                final DownFile downFile = each.next();
                downFile.setMirrorIndex((short) (i));
                --distAssign[i];
                // Removing the file keeps later mirrors from taking it and leaves only the
                // remainder in the list.
                each.remove();
                //分发完就退出
                if (distAssign[i] <= 0) {
                    break;
                }
            }
        }
        //剩余的文件全部分发给最后一个镜像
        for (DownFile item : linkedList) {
            // Every file still in the list is unassigned here, because assigned files were removed
            // above.
            if(item.getMirrorIndex() < 0){
                item.setMirrorIndex((short) (distAssign.length - 1));
            }
        }

        linkedList.clear();
    }

    /**
     * With no strings given, every URL matches.
     */
    private static boolean contains(String origin, String... contains) {
        for (String sub : contains) {
            if (!origin.contains(sub)) {
                return false;
            }
        }
        return true;
    }

}
