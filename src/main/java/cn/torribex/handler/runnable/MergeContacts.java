/*
 * Base for contact-merge tasks. getInstance picks MergeContactsNewApi or MergeContactsOldApi by
 * SDKChecker.AboveDonut(), loads it by name from this package and sets its command, result and
 * service. Subclasses implement run and report progress through refreshImportProgress.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;

import cn.torribex.contacts.SDKChecker;
import cn.torribex.service.TorribexService;

public abstract class MergeContacts implements Runnable {

    protected int mCmd = 0 ;
    protected TorribexService mService = null ;
    protected ContentValues mResult = null ;
    protected double mPercent = 0 ;

    public static MergeContacts getInstance(int Cmd,
                                            ContentValues res, Context ct) {
        final String className ;
        if (SDKChecker.AboveDonut()) {
            className = "MergeContactsNewApi" ;
        } else {
            className = "MergeContactsOldApi" ;
        }
        try {
            Class<? extends MergeContacts> clazz = Class
                    .forName(
                            MergeContacts.class.getPackage().getName()
                                    + "." + className)
                    .asSubclass(MergeContacts.class);
            // The subclass needs an accessible no-argument constructor; any reflection failure is
            // rethrown as an IllegalStateException.
            MergeContacts ins = clazz.newInstance();
            ins.init(Cmd, res, ct);
            return ins;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void init(int Cmd, ContentValues res, Context ct) {
        mCmd = Cmd ;
        mResult = res;
        // The context passed in must be the TorribexService, or the cast fails.
        mService = (TorribexService)ct ;
    }

    public TorribexService getService() {
        return mService ;
    }

    public int getCmd() {
        return mCmd ;
    }

    /**
     * Maps countImport/maxImport onto range and sends base plus that share to the view only when
     * it has grown by at least one since the last send; a count of 1 restarts from zero. Example:
     * max 200, range 50, base 50: count 4 gives 1.0 and sends 51, and count 6 gives 1.5 and sends
     * nothing.
     */
    protected void refreshImportProgress(double countImport, double maxImport,
                                      double range, double base) {
        double interval = 1 ;
        if((int)countImport == 1)
            mPercent = 0 ;
        if((countImport / maxImport * range - mPercent) >= interval) {
            mPercent = countImport / maxImport * range ;
            ContentValues cv = new ContentValues() ;
            cv.put("Count", (int)(mPercent + base)) ;
            mService.getRefresher().sendData2View(14, cv) ;
        }
    }

    @Override
    public abstract void run();
}
