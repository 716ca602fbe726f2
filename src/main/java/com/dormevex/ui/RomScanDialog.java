/*
 * Runs a RomScanRunnable on its own thread while a non-cancelable progress dialog shows the
 * running count and the folder being searched. The runnable posts messages to a main-looper
 * handler: 1 ends the scan, and 2 or 3 refresh the message. Cancelling sets the runnable's mCancel
 * flag. finishScan saves the found list only if the flag is still false, then reports to the
 * listener. The activity's window is kept on from the start of the scan until finishScan.
 */
package com.dormevex.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.dormevex.emu.R;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.RomScanRunnable;

public class RomScanDialog {

    public interface OnFinishScanListener {
        public void onFinishScan(boolean finished, int numMatched);
    }

    private Activity mParentActivity;
    private OnFinishScanListener mListener;
    private RomScanRunnable mRunnable = null;
    private ProgressDialog mProgressDlg = null;
    private Thread mThread = null;

    /**
     * Bound to the main looper, so the dialog and listener are only touched on the UI thread while
     * the scan thread posts messages.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 1: scan finished, 2/3: progress update
            switch (msg.what) {
                case 1:
                    finishScan();
                    break;
                case 2:
                case 3:
                    updateProgressMessage();
                    break;
            }
        }
    };


    //----------------------------------------------
    // UI Code
    //----------------------------------------------
    private RomScanDialog(Activity parent, OnFinishScanListener listener) {
        mParentActivity = parent;
        mListener = listener;
    }
    /**
     * Builds the dialog and starts the scan at once. The returned object is needed for a later
     * stop call.
     */
    public static RomScanDialog start(Activity parent, FileEx[] paths, OnFinishScanListener listener) {
        RomScanDialog dialog = new RomScanDialog(parent, listener);
        dialog.startScan(paths);
        return dialog;
    }

    public void stop() {
        // Sets the cancel flag, then join blocks the calling thread until the runnable returns.
        if (mRunnable != null) mRunnable.mCancel = true;
        if (mThread != null) {
            try {
                mThread.join();
            }catch(InterruptedException e){}
            mThread = null;
        }
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }
    private void updateProgressMessage() {
        // Shows the count found so far and the folder now being searched, both read straight from
        // the runnable while the scan thread updates them.
        if (mRunnable == null) return;
        if (mProgressDlg == null) return;

        String s;
        s  = mParentActivity.getString(R.string.msg_romlist_scanning);
        s += "\n\n";
        s += mParentActivity.getString(R.string.msg_romlist_found_count);
        s += mRunnable.getTotalRomPathCount();
        s += "\n";
        s += mParentActivity.getString(R.string.msg_romlist_scan_location);
        s += mRunnable.mSearchPath;

        mProgressDlg.setMessage(s);
    }
    private void startScan(FileEx[] folderArray) {
        // A running scan is not restarted. mThread is cleared only in stop and finishScan.
        if (mThread != null) return;

        mProgressDlg = new ProgressDialog(mParentActivity);
        // Back and outside touches cannot close it. Only the Cancel button can, and it goes
        // through cancel to the listener below.
        mProgressDlg.setCancelable(false);
        mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE,
                            mParentActivity.getString(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int whichButton) {
                dlg.cancel();
            }
        });
        mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                if (mRunnable != null && mThread != null) {
                    // Don't cancel if mThread is not running.
                    mRunnable.mCancel = true;
                }
            }
        });
        updateProgressMessage();
        mProgressDlg.show();

        // Keep the screen on while scanning
        mParentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mRunnable = new RomScanRunnable(mParentActivity, folderArray, mHandler);
        mThread = new Thread(mRunnable);
        mThread.start();
    }

    private void finishScan() {
        // Found paths are saved only when the scan ran to the end, not after a cancel.
        if (mRunnable != null && !mRunnable.mCancel) {
            mRunnable.saveRomListPreferences(mParentActivity);
        }
        if (mProgressDlg != null) mProgressDlg.dismiss();
        // The first argument is true when the scan was not cancelled. The second is the number of
        // ROM paths found.
        mListener.onFinishScan(!mRunnable.mCancel, mRunnable.getTotalRomPathCount());

        // Stop KEEP_SCREEN_ON
        mParentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Clearing these lets startScan run again on this object.
        mProgressDlg = null;
        mRunnable = null;
        mThread = null;
    }
}
