/*
 * Wraps a ThreadPoolExecutor with a bounded queue, named non-daemon threads and cancellable tagged
 * tasks. Tasks enter through execute, where the executor drops tasks already cancelled and
 * rejections are logged instead of thrown; remove cancels a task and pulls it from the queue.
 */
package com.evsanor.pressreader.android.core;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {
	public static final int KEEP_ALIVE = 1;
	protected static final int MAXIMUM_QUEUE_SIZE = 128;
	public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

	protected final String TAG;
	protected ThreadPoolExecutor mExecutor;
	
	public ThreadPool(String tag) {
		// e.g. 4 processors give 9 core and 17 maximum threads.
		this(tag, CPU_COUNT * 2 + 1, CPU_COUNT * 4 + 1);
	}
	
	public ThreadPool(String tag, int coreSize, int maxSize) {
		TAG = tag;
		mExecutor = getDefaultExecutor(coreSize, maxSize);
	}
	
	public ThreadPool(String tag, ThreadPoolExecutor executor) {
		TAG = tag;
		mExecutor = executor;
	}
	
	/**
	 * Capacity 128; ThreadPoolExecutor adds threads beyond the core size only when this queue is
	 * full, and rejects tasks once both are full.
	 */
	protected static LinkedBlockingQueue<Runnable> getDefaultQueue()  {
		return new LinkedBlockingQueue<Runnable>(MAXIMUM_QUEUE_SIZE);
	}
	
	private ThreadPoolExecutor getDefaultExecutor(int coreSize, int maxSize) {
		return new ThreadPoolExecutor(coreSize, maxSize, KEEP_ALIVE, TimeUnit.SECONDS, 
			getDefaultQueue(),
			new DefaultThreadFactory(TAG)) {
			
			private static final long MAX_EXECUTE_TIME = 1000;
			
			@Override
		    protected void beforeExecute(Thread t, Runnable r) {
				super.beforeExecute(t, r);
		    }
			
			@Override
			public void execute(Runnable command) {				
				// A cancelled TagedRunnable is dropped at submit time; tasks of other types always
				// go through.
				if (!(command instanceof TagedRunnable) || !((TagedRunnable)command).isCanceled()) {					
					super.execute(command);
				}
			}
			
			@Override
		    protected void afterExecute(Runnable r, Throwable t) {
				super.afterExecute(r, t);
		    }
		};
	}
	
	public void execute(TagedRunnable command) {
		try {
			mExecutor.execute(command);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	public void shutdown() {
		mExecutor.shutdown();
	}
	
	public void remove(TagedRunnable command) {
		if (command != null) {
			// Cancelling first makes any later submit of the same instance a no-op; remove only
			// takes it off the queue, so a task already running keeps running.
			command.cancel();
			mExecutor.remove(command);
		}
	}
	
	public Executor getExecutor() {
		return mExecutor;
	}
	
	public static class DefaultThreadFactory implements ThreadFactory {
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		private final String mNamePrefix;

		public DefaultThreadFactory(String poolname) {
			mNamePrefix = poolname + "-thread-";
		}

		@Override
		public Thread newThread(Runnable r) {
			// Names are the prefix plus a counter starting at 1, e.g.
			// "ServiceReachability-thread-1".
			Thread t = new Thread(r, mNamePrefix + threadNumber.getAndIncrement());
			if (t.isDaemon()) {
				t.setDaemon(false);
			}
			if (t.getPriority() != Thread.NORM_PRIORITY) {
				t.setPriority(Thread.NORM_PRIORITY);
			}
			return t;
		}
	}
	
	public static abstract class TagedRunnable implements Runnable {
		public final String tag;
		private final AtomicBoolean mIsCanceled = new AtomicBoolean();

		public long startTime;
		
		protected TagedRunnable(String tag) {
			this.tag = tag;
			// Records creation time, not when the task starts running.
			startTime = System.currentTimeMillis();
		}

		public boolean isCanceled() {
			return mIsCanceled.get();
		}
		
		public void cancel() {
			mIsCanceled.set(true);
		}
	};
}
