package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;

public class ClientMergeFileIo extends AbstractDownFileIo {

	private static final String TAG = ClientMergeFileIo.class.getSimpleName();
	private final ItemTask ref;

	/**
	 * 内存存内存, 磁盘存磁盘
	 */
	public ClientMergeFileIo(ItemTask ref) {
		super(ref.downFile);
		this.ref = ref;
	}

	@Override
	public ErrorState process() {
		ErrorState stateNow = ErrorState.Success;
		ErrorState s = process(ref);
		if (ErrorState.Success != s) {
			LogUtil.w(TAG, s + "," + ref.downFile);
			stateNow = s;
		}

		for (ItemTask t : ref.multiChildTasks) {
			ErrorState s1 = process(t);
			t.finishState = s1;
			if (ErrorState.Success != s1) {
				LogUtil.w(TAG, s1 + "," + t.downFile);
				stateNow = s1;
			}
		}

		return (ErrorState.Success == stateNow) ? ErrorState.Success : ErrorState.MultiRangeError;
	}

	/**
	 * Picks the checker per task: memory, then list, then normal file.
	 */
	private ErrorState process(ItemTask task) {
		AbstractDownFileIo pio;
		if (task.downFile.base.rammode) {
			pio = new InternalBytesIo(task);
		} else if (task.downFile.isListType()) {
			pio = new ListFileIo(task.downFile);
		} else {
			pio = new NormalFileIo(task.downFile);
		}
		return pio.process();
	}
}
