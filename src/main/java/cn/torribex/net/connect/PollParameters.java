/*
 * Holds a poll connection's parameters: login identity, device identifiers, timeouts, sync window
 * and device counts per instance, plus version, update and connection type data in static fields
 * shared by every instance. Nearly all accessors just store and return; the IMSI, IMEI, password
 * and user setters ignore null, so those getters return at least the initial empty string. The
 * timeout methods are the only ones that compute, scaling the server timeout under a cap and
 * deriving the client timeout from it.
 */
package cn.torribex.net.connect;

public class PollParameters 
{
	private static final String TAG = "PollParameters";

	public static boolean sPCOnline = false;
	/**
	 * Static, so setConnType on any instance changes the value every instance and every static
	 * reader sees.
	 */
	public static int sConnectionType = 3;
	public static String sConnectionMethod = "GPRS";

	// Version info
	public static int sMajorVersion = 0;
	public static int sMinorVersion = 4;
	public static int sBuildVersion = 2;
	private static String sVersionStr = "";
	
	/**
	 * These latest-version and update fields have no accessors here and are read and written
	 * directly as public statics.
	 */
	public static int sLatestMajorVersion = 0;
	public static int sLatestMinorVersion = 0;
	public static int sLatestBuildVersion = 0;
	public static String sUpdateURL = "";
	public static byte[] sMD5 = null;
	public static Long sLatestSize = 0L;

	private String mImsi = "";
	private String mImei = "";
	private String mModel = "";
	private String mLoginPass = "";
	private String mLoginUser = "";

	// All the xms status info are saved here in the memory
	private long mLonAckTransId = 0;
	/**
	 * Kept as doubles so repeated scaling in adjustServerTimeout keeps fractions; only
	 * getServerTimeOut truncates to int.
	 */
	private double mMaxTimeOut = 300.0;
	private double mServerTimeOut = 300.0;
	private int mLogoutWaitPeriod = 300;
	
	// Sync options
	private long mPos = 0L;
	/**
	 * The sync window starts at position 0 with length 20000 until setPos and setLen change it.
	 */
	private int mLen = 20000;
	
	private int mSignalStrength = 0;
	private int mBatteryLevel = 50;
	private int mUnsyncSmsNum = 0;
	private int mUnsyncContactsNum = 0;
	private int mTotalSmsNum = 0;
	private int mTotalContactNum = 0;
	
	// Set and get IMSI
	public void setImsi(String imsi)
	{
		// A null argument leaves the previous value in place, so the field stays non-null.
		if (imsi != null)
			mImsi = imsi;
	}
	
	public String getImsi()
	{
		return mImsi;
	}
	
	// Set and get IMEI
	public void setImei(String imei)
	{
		if (imei != null)
			mImei = imei;
	}
	
	public String getImei()
	{
		return mImei;
	}
	
	// Set and get Login Password
	public void setLoginPass(String loginPass)
	{
		if (loginPass != null)
			mLoginPass = loginPass;
	}
	
	public String getLoginPass()
	{
		return mLoginPass;
	}
	
	// Set and get Login Username
	public void setLoginUser(String loginUser)
	{
		if (loginUser != null)
			mLoginUser = loginUser;
	}
	
	public String getLoginUser()
	{
		return mLoginUser;
	}
	
	// Set and get long ack id
	public void setLonAckTransId(long lonAckTransId)
	{
		this.mLonAckTransId = lonAckTransId;
	}
	
	public long getLonAckTransId()
	{
		return mLonAckTransId;
	}
	
	// Set and get time out
	public void setTimeOut(int pollSuspendTime)
	{
		// Replaces the server timeout directly without checking it against the maximum; only a
		// later adjustServerTimeout applies the cap.
		this.mServerTimeOut = pollSuspendTime;
	}
	
	// Set the maximum time out
	public void setMaxTimeOut(int mtimeout)
	{
		this.mMaxTimeOut = mtimeout;
	}
	
	// Scale the server time out by d, capped at the maximum time out
	public void adjustServerTimeout(double d)
	{
		// Example: server 100, max 300, d = 1.5 gives 150; then d = 4 gives 600, above 300, so it
		// is capped at 300. A d below 1 shrinks the value with no lower bound.
		if (this.mServerTimeOut * d <= this.mMaxTimeOut)
		    this.mServerTimeOut = this.mServerTimeOut * d;
		else
			this.mServerTimeOut = this.mMaxTimeOut;
	}
	
	public int getServerTimeOut()
	{
		// The cast truncates toward zero, so a scaled value of 150.7 returns 150.
		return (int)this.mServerTimeOut;
	}
	
	public int getClientTimeOut()
	{
		// The client waits 20 units longer than the server, e.g. a server timeout of 300 gives
		// 320.
		return this.getServerTimeOut() + 20;
	}
	
	public void setLogOutWaitPeriod(int logOutWaitPeriod)
	{
		this.mLogoutWaitPeriod = logOutWaitPeriod;
	}
	
	public int getLogOutWaitPeriod()
	{
		return this.mLogoutWaitPeriod;
	}
	
	public void setSignalStrength(int signalStrength)
	{
		this.mSignalStrength = signalStrength;
	}
	
	public int getSignalStrength()
	{
		return this.mSignalStrength;
	}
	
	public void setBatteryLevel(int batteryStatus)
	{
		this.mBatteryLevel = batteryStatus;
	}
	
	public int getBatteryLevel()
	{
		return this.mBatteryLevel;
	}
	
	public void setUnsyncSmsNum(int unsyncSmsNum)
	{
		this.mUnsyncSmsNum = unsyncSmsNum;
	}
	
	public int getUnsyncSmsNum()
	{
		return this.mUnsyncSmsNum;
	}
	
	public void setUnsyncContactsNum(int unsyncContactsNum)
	{
		this.mUnsyncContactsNum = unsyncContactsNum;
	}
	
	public int getUnsyncContactsNum()
	{
		return this.mUnsyncContactsNum;
	}
	
	public void setTotalSmsNum(int totalSmsNum)
	{
		this.mTotalSmsNum = totalSmsNum;
	}
	
	public int getTotalSmsNum()
	{
		return this.mTotalSmsNum;
	}

	public void setTotalContactNum(int totalContactNum)
	{
		this.mTotalContactNum = totalContactNum;
	}
	
	public int getTotalContactNum()
	{
		return this.mTotalContactNum;
	}
	
	public void setModel(String model)
	{
		this.mModel = model;
	}
	
	public String getModel()
	{
		return this.mModel;
	}
	
	public void setConnType(int cType)
	{
		// Writes the shared static field rather than instance state.
		sConnectionType = cType;
	}
	
	
	public int getConnType()
	{
		return sConnectionType;
	}

	// Set and get the current sync position
	public void setPos(long pos)
	{
		this.mPos = pos;
	}

	public long getPos()
	{
		return this.mPos;
	}
	
	// Set and get sync length and send out
	public void setLen(int len)
	{
		this.mLen = len;
	}
	
	public int getLen()
	{
		return this.mLen;
	}
	
	public static void setMajorVersion(int majorVersion)
	{
		sMajorVersion = majorVersion;
	}
	
	public static int getMajorVersion()
	{
		return sMajorVersion;
	}
	
	public static void setMinorVersion(int minorVersion)
	{
		sMinorVersion = minorVersion;
	}
	
	public static int getMinorVersion()
	{
		return sMinorVersion;
	}
	
    public static void setBuildVersion(int buildVersion)
    {
        sBuildVersion = buildVersion;
    }
    
    public static int getBuildVersion()
    {
        return sBuildVersion;
    }

	/**
	 * Stored independently of the numeric major, minor and build fields; nothing here keeps the
	 * two in step.
	 */
	public static void setVersionString(String versionString)
	{
		sVersionStr = versionString;
	}
	
	public static String getVersionString()
	{
		return sVersionStr;
	}
}
