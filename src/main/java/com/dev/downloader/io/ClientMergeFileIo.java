/*
 * Checks a merged multi-range download once its bytes are stored. It runs the parent task and then
 * each child through the checker suited to its storage: memory, list file or normal file. A
 * failure in any part makes the whole result MultiRangeError.
 */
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
		// The parent runs first. Each child's result is written to its finishState, but the
		// parent's is not; stateNow only tracks whether any part failed.
		ErrorState state = process(ref);
		if (ErrorState.Success != state) {
			LogUtil.w(TAG, state + "," + ref.downFile);
			stateNow = state;
		}

		for (ItemTask t : ref.multiChildTasks) {
			ErrorState childState = process(t);
			t.finishState = childState;
			if (ErrorState.Success != childState) {
				LogUtil.w(TAG, childState + "," + t.downFile);
				stateNow = childState;
			}
		}

		return (ErrorState.Success == stateNow) ? ErrorState.Success : ErrorState.MultiRangeError;
	}

	/**
	 * RAM mode is tested before list type, so a list file held in memory is checked as bytes.
	 */
	private ErrorState process(ItemTask task) {
		AbstractDownFileIo fileIo;
		if (task.downFile.base.rammode) {
			fileIo = new InternalBytesIo(task);
		} else if (task.downFile.isListType()) {
			fileIo = new ListFileIo(task.downFile);
		} else {
			fileIo = new NormalFileIo(task.downFile);
		}
		return fileIo.process();
	}
}
