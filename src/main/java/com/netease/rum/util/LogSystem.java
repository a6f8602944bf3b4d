/*
 * Buffers log lines in a bounded in-memory queue and appends them to a file from a background
 * thread. init clears any earlier file at the given path plus "cat", creates the queue and calls
 * start, which launches the writer. add only enqueues, so callers never touch the file. The thread
 * blocks on the queue and opens the file in append mode for each line, writing and closing it. It
 * ends on the exact string "finish", which finish enqueues, or on interrupt.
 */
package com.netease.rum.util;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class LogSystem {
    /**
     * Set by init only when the file step throws nothing; start refuses to run without it.
     */
    private boolean mHasInit = false;
    private boolean mHasStart = false;
    private BlockingQueue<String> mQueue = null;
    private File mFile = null;
    private BufferedWriter mOut = null;
    /**
     * Queue capacity. init only ever sets it to 500, so the length argument never raises it.
     */
    private int mLength = 500;
    /**
     * Returns 1 once the writer thread is started, and 0 when context is null, init already
     * succeeded, or start refuses.
     */
    public int init(final Context context, int length,String mRumLogFilePath) {
        if (context == null) {
            LogUtil.i("RUM", "LogSystem [init] context is null, [init] fail");
            return 0;
        }
        if (mHasInit == true) {
            LogUtil.i("RUM", "LogSystem [init] has init");
            return 0;
        }
        try {
            mFile = new File(mRumLogFilePath + "cat");
            // An existing file is truncated by deleting and recreating it; a missing one is left
            // for FileOutputStream to create on the first write.
            if (mFile != null && mFile.exists() == true) {
                LogUtil.i("RUM", "LogSystem [init] delete file");
                mFile.delete();
                mFile.createNewFile();
            }
            mHasInit = true;
        } catch (Exception e) {
            LogUtil.i("RUM", "LogSystem [init] Exception=" + e);
        }
        if (length < 500) {
            mLength = 500;
        }
        if (mQueue == null) {
            mQueue = new ArrayBlockingQueue<String>(mLength);
        }
        // Called even when the file step threw; start then returns 0 because mHasInit is still
        // false.
        return start();
    }

    public void add(String info) {
        if (mQueue == null) {
            mQueue = new ArrayBlockingQueue<String>(mLength);
        }
        try {
            // offer drops the line without blocking or throwing when 500 lines are pending. The
            // newline is appended here, so a logged "finish" arrives as "finish\n" and does not
            // stop the writer.
            mQueue.offer(info + "\n");
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.i("RUM", "LogSystem [add] Exception = " + ex.toString());
        }
    }

    public int start() {
        if (mFile == null) {
            LogUtil.i("RUM", "LogSystem [Thread] mFile is null , [start] fail");
            return 0;
        }
        if (mHasInit == false) {
            LogUtil.i("RUM", "LogSystem [Thread] not initialized yet");
            return 0;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        if (mQueue != null) {
                            // Blocks until a line is queued; an interrupt lands in the outer catch
                            // and ends the thread.
                            String info = mQueue.take();
                            if (info.equals("finish")) {
                                return;
                            }
                            try {
                                if (mFile != null) {
                                    // Opening and closing the file for each line means each line
                                    // is flushed to the file before the next one is taken.
                                    mOut = new BufferedWriter(new OutputStreamWriter(
                                            new FileOutputStream(mFile, true)));
                                }
                                if (mOut != null) {
                                    mOut.write(info);
                                }
                            } catch (IOException e) {
                                LogUtil.i("RUM", "LogSystem [Thread] IOException =" + e);
                            } finally {
                                if (mOut != null) {
                                    try {
                                        mOut.close();
                                    } catch (IOException e) {
                                        LogUtil.i("RUM", "LogSystem [Thread] finally IOException =" + e);
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    } catch (InterruptedException e) {
                        LogUtil.i("RUM", "LogSystem [Thread] InterruptedException =" + e);
                        break;
                    }
                }
            }
        }).start();
        // Set only after the thread is launched; LogUtil copies lines only while this is true, so
        // lines logged earlier are not queued.
        mHasStart = true;
        return 1;
    }

    public boolean isInit() {
        return mHasInit;
    }

    public boolean isStart() {
        return mHasStart;
    }

    public void finish() {
        if (mFile == null) {
            LogUtil.i("RUM", "LogSystem [finish] mFile is null , [finish] fail");
            return ;
        }
        if (mQueue != null) {
            // Unlike offer in add, the queue's add throws IllegalStateException when the queue is
            // full. The sentinel waits behind lines already queued, so those are written first.
            mQueue.add("finish");
        }
    }
}
