// Stand-in for the PLM server (a host program that is not available here): a connection to a store
// with its own transaction. Contexts naming the same file share one loaded store.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

public class Context {
    private final String mHost;
    private String mUser;
    private String mPassword;
    private String mRole;
    private String mVault;

    Store mStore;
    boolean mActive;
    // undo steps of the open transaction, run in reverse order by abort
    final List<Runnable> mUndo = new ArrayList<>();
    // store save count when the transaction started
    int mStartSaves;

    public Context(String host) {
        mHost = host;
    }

    public void setUser(String user) { mUser = user; }
    public void setPassword(String password) { mPassword = password; }
    public void setRole(String role) { mRole = role; }
    public void setVault(String vault) { mVault = vault; }
    public String getHost() { return mHost; }
    public String getUser() { return mUser; }
    public String getPassword() { return mPassword; }
    public String getRole() { return mRole; }
    public String getVault() { return mVault; }

    // Any user, password and role are accepted.
    public void connect() throws Exception {
        mStore = Store.open(mHost);
    }

    public void shutdown() {
        try {
            if (mActive) {
                abort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mStore = null;
    }

    public boolean isTransactionActive() {
        return mActive;
    }

    public void start(boolean update) throws Exception {
        Store s = store();
        synchronized (s) {
            if (mActive) {
                throw new Exception("Transaction already active");
            }
            mActive = true;
            mUndo.clear();
            mStartSaves = s.mSaves;
        }
    }

    public void commit() throws Exception {
        Store s = store();
        synchronized (s) {
            if (!mActive) {
                throw new Exception("No transaction active");
            }
            mUndo.clear();
            mActive = false;
            s.save();
        }
    }

    public void abort() throws Exception {
        Store s = store();
        synchronized (s) {
            if (!mActive) {
                throw new Exception("No transaction active");
            }
            for (int i = mUndo.size() - 1; i >= 0; i--) {
                mUndo.get(i).run();
            }
            mUndo.clear();
            mActive = false;
            // someone saved the file while the transaction was open: rewrite it without the undone changes
            if (s.mSaves != mStartSaves) {
                s.save();
            }
        }
    }

    Store store() throws Exception {
        if (mStore == null) {
            throw new Exception("Context is not connected");
        }
        return mStore;
    }
}
