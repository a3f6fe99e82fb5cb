/*
 * Keeps the game resource files in the app's internal files directory in step with a server.
 * exportResource seeds that directory from bundled assets, first clearing it if the cached
 * manifest's version differs from the package versionCode. update compares the local version.xml
 * with the remote one, downloads the files that differ, rewrites version.xml last, and reports
 * each step to a Handler. Manifests are parsed into VersionData, which holds one FileData for each
 * known tag. An app_version of 0 turns off version matching and the size and md5 checks, so only
 * missing files are fetched.
 */
package com.zennobex.android.gttxcn.uc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Updater 
{
	//更新状态码
	public static final int NO_ERROR = 0x00000000;
	/**
	 * These values are sent as Message.what. Only DOWNLOAD_PROGRESS carries a Bundle; the others
	 * are sent as empty messages.
	 */
	public static final int DOWNLOAD_PROGRESS = 0x00000001;
	public static final int ERROR_NETWORK = 0x00000002;
	public static final int ERROR_NO_COMPATIBLE = 0x00000003;
	public static final int ERROR_PARSE_LOCAL_DATA = 0x00000004;
	public static final int ERROR_PARSE_REMOTE_DATA = 0x00000005;
	public static final int ERROR_DOWNLOAD_FILE = 0x00000006;
	//更新返回值key定义
	public static final String DOWNLOAD_FILE = "DOWNLOAD_FILE";
	/**
	 * These are the Bundle keys for progress messages, filled by sendDownloadMessage and read by
	 * the activity.
	 */
	public static final String DOWNLOAD_TOTAL_SIZE = "DOWNLOAD_TOTAL_SIZE";
	public static final String DOWNLOAD_SIZE = "DOWN_LOAD_SIZE";
	
	//XML数据结构定义
	private static class FileData
	{
		/**
		 * The tag is the XML element name. It serves both as the key in VersionData.files and as
		 * the label sent in progress messages.
		 */
		public String tag = null;
		public String filename = null;
		public String url = null;
		public long size = 0;
		public String md5 = null;
		
		public boolean isValid()
		{
			// All four fields are required and the size must be positive. The md5 is compared only
			// against the other manifest's md5 in compareVersion.
			return (filename != null) && (url != null) && (size > 0) && (md5 != null);
		}
		
		public static FileData parse(Element root, String tag)
		{
			FileData ret = null;
			Node node = null;
			String nodeName = null;
			// getElementsByTagName searches all descendants, and only the first match is used.
			NodeList nodeList = root.getElementsByTagName(tag);
			if (nodeList.getLength() == 0)
			{
				ret = null;
			}
			else
			{
				// The elapsed time is appended as a query, for example url?123456, so each parse
				// produces a different download URL.
				long now = SystemClock.elapsedRealtime();
				ret = new FileData();
				ret.tag = tag;
				// Only direct children of the matched element are read. Other names and whitespace
				// text nodes fall through the name checks.
				nodeList = nodeList.item(0).getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					node = nodeList.item(i);
					nodeName = node.getNodeName();
					if (nodeName.compareTo("filename") == 0)
					{
						ret.filename = node.getTextContent();
					}
					else if (nodeName.compareTo("url") == 0)
					{
						ret.url = node.getTextContent() + "?" + Long.toString(now);
					}
					else if (nodeName.compareTo("size") == 0)
					{
						// A non-numeric size throws NumberFormatException, which the parse callers
						// catch and treat as a failed parse.
						ret.size = Long.parseLong(node.getTextContent());
					}
					else if (nodeName.compareTo("md5") == 0)
					{
						ret.md5 = node.getTextContent();
					}
				}
				// An incomplete entry becomes null, so VersionData.parse leaves it out of the map
				// as if it were absent.
				if (!ret.isValid())
				{
					ret = null;
				}
			}
			return ret;
		}
	}
	
	private static class VersionData
	{
		public int version;
		public HashMap<String, FileData> files = new HashMap<String, FileData>();
		
		/**
		 * Returns null when there is no version element. Otherwise it returns up to five entries;
		 * missing or invalid ones are left out, so the map may be empty.
		 */
		public static VersionData parse(Document doc)
		{
			VersionData ret = new VersionData();
			Element root = doc.getDocumentElement();  
			NodeList nodeList = root.getElementsByTagName("version"); 
			if (nodeList.getLength() == 0)
			{
				ret = null;
			}
			else
			{
				ret.version = Integer.parseInt(nodeList.item(0).getTextContent());
				FileData data = FileData.parse(root, "assert1");
				if (data != null)
				{
					ret.files.put("assert1", data);
				}
				data = FileData.parse(root, "assert2");
				if (data != null)
				{
					ret.files.put("assert2", data);
				}
				data = FileData.parse(root, "assert3");
				if (data != null)
				{
					ret.files.put("assert3", data);
				}
				data = FileData.parse(root, "assert4");
				if (data != null)
				{
					ret.files.put("assert4", data);
				}
				data = FileData.parse(root, "data_cn");
				if (data != null)
				{
					ret.files.put("data_cn", data);
				}				
			}
			return ret;
		}
	}
	
	private Context mContext;
	//当前应用的更新代码
	private int mAppVersion;
	//当前应用的包版本
	private int mVersionCode;	
	private String mRoot;
	//获取文件目录
	public String getRoot()
	{
		if (mRoot == null)
		{
			// The trailing slash lets later code build paths as root + filename, as updateFile and
			// update do.
			mRoot = mContext.getFilesDir().getAbsolutePath();
			if (mRoot.charAt(mRoot.length() - 1) != '/')
			{
				mRoot += '/';
			}
		}
		return mRoot;
	}
	
	//获取当前应用的更新代码
	public int getAppVersion()
	{
		return mAppVersion;
	}
	
	//获取当前应用的包版本
	public int getVersionCode()
	{
		return mVersionCode;
	}
	
	//清除过期缓存文件
	public void cleanup()
	{
		String root = getRoot();
		deleteRawData(root, "version.xml");
		deleteRawData(root, "assert1.dat");
		deleteRawData(root, "assert2.dat");
		deleteRawData(root, "assert3.dat");
		deleteRawData(root, "assert4.dat");
		deleteRawData(root, "data_cn.dat");
	}
	
	//导出资源列表
	public void exportResource()
	{
		// This runs only when version checking is on. If the cached manifest's version differs
		// from the package versionCode, all cached files are deleted so the copies below bring
		// them back from the assets.
		if (mAppVersion != 0)
		{
			VersionData local = parseLocalVersion();
			if (local != null)
			{
				if (local.version != mVersionCode)
				{
					//缓存过期，清除缓存
					cleanup();
				}
			}
		}
		String root = getRoot();
		// saveRawData skips existing files, so files already in place, including downloaded ones,
		// are kept.
		saveRawData(root, "version.xml");
		saveRawData(root, "assert1.dat");
		saveRawData(root, "assert2.dat");
		saveRawData(root, "assert3.dat");
		saveRawData(root, "assert4.dat");
		saveRawData(root, "data_cn.dat");
	}	
	
	private void saveRawData(String path, String filename)
	{
		File file = new File(path, filename);
		if (!file.exists())
		{
			InputStream input = null;
			OutputStream output = null;
			try
			{
				input = mContext.getAssets().open(filename);
				output = new FileOutputStream(file);
				try
				{
					byte[] buffer = new byte[1024];
					while (true)
					{
						int len = input.read(buffer);
						if (len == -1)
						{
							break;
						}
						output.write(buffer, 0, len);
					}
					output.flush();
				}
				catch (IOException e) { file.delete(); }
				output.close();
				input.close();
			}
			catch (IOException e) {}
		}
	}
	
	private void deleteRawData(String path, String filename)
	{
		File file = new File(path, filename);
		if (file.exists())
		{
			file.delete();
		}
	}	
	
	//构造函数
	public Updater(Context context)
	{
		this.mContext = context;
		//解析可更新的App版本
		this.mAppVersion = Integer.parseInt(this.mContext.getString(R.string.app_version));
		this.mVersionCode = 0;
		try
		{
			PackageInfo pi = this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0);
			// If the package lookup fails, mVersionCode stays 0.
			this.mVersionCode = pi.versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			;
		}
	}
	
	//需要更新或版本不兼容返回true，否则返回false
	public boolean checkUpdate()
	{
		// Returns false when offline, when either manifest fails to parse, or when nothing
		// differs. It returns true when files differ or the versions are incompatible, which
		// compareVersion reports as null.
		boolean ret = false;
		if (hasInternet())
		{
			VersionData local = parseLocalVersion();
			if (local != null)
			{
				VersionData remote = parseRemoteVersion();
				if (remote != null)
				{				
					ArrayList<FileData> downloads = compareVersion(remote, local);
					if (downloads != null)
					{
						if (downloads.isEmpty())
						{
							ret = false;
						}
						else
						{
							ret = true;
						}
					}
					else
					{
						ret = true;
					}
				}
			}
		}
		return ret;
	}
	
	//是否联网
	public boolean hasInternet()
	{
		boolean ret = false;
		try 
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) 
			{
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				if (activeNetInfo != null && activeNetInfo.isConnected()) 
				{
					if (activeNetInfo.getState() == NetworkInfo.State.CONNECTED) 
					{
						ret = true;
					}
				}
			}
		} 
		catch (Exception ex) 
		{
			ret = false;
		}
		return ret;
	}
	
	//对比文件列表，如果需要下载则返回需要下载的文件列表，不需要下载则返回空，版本不兼容返回null
	public ArrayList<FileData> compareVersion(VersionData remote, VersionData local)
	{
		// Returns null only when checking is on (mAppVersion != 0) and the manifest versions
		// differ. Otherwise it returns the list of remote entries to fetch, which may be empty.
		ArrayList<FileData> ret = null;
		if (mAppVersion == 0)
		{
			//无需版本检测
		}
		else if (local.version == remote.version)
		{
			//版本一致
		}
		else
		{
			//版本不一致，返回null
			return null;
		}
		String root = getRoot();
		FileData localFileData = null;
		FileData remoteFileData = null;
		File file = null;
		ret = new ArrayList<FileData>();
		// Only remote entries are checked, in HashMap order, so download order is not fixed and
		// files listed only locally are left alone.
		for (String tag : remote.files.keySet())
		{
			remoteFileData = remote.files.get(tag);
			file = new File(root, remoteFileData.filename);
			// A missing file is always fetched, even when version checking is off.
			if (!file.exists())
			{
				ret.add(remoteFileData);
			}
			else
			{
				//检测文件和远程的version是否一致
				//检测文件和本地的version是否一致
				if (mAppVersion == 0)
				{
					//无需版本检测
				}
				else
				{
					// Checks run in order: length on disk against remote size, then the local
					// manifest entry's presence, size and md5. For example, 5000 bytes on disk,
					// remote size 5000 and md5 "a" locally but "b" remotely means the file is
					// fetched.
					if (file.length() != remoteFileData.size)
					{
						ret.add(remoteFileData);
					}
					else
					{
						localFileData = local.files.get(tag);
						if (localFileData == null)
						{
							ret.add(remoteFileData);
						}
						else if (localFileData.size != remoteFileData.size)
						{
							ret.add(remoteFileData);
						}
						else if (localFileData.md5.compareTo(remoteFileData.md5) != 0)
						{
							ret.add(remoteFileData);
						}
					}
				}
			}
		}
		return ret;
	}
	
	//返回空表示失败
	public VersionData parseLocalVersion()
	{
		VersionData ret = null;
		String path = getRoot();
		String filename = "version.xml";
		File file = new File(path, filename);
		// Without version.xml, as copied by exportResource or written by update, this returns null
		// and update reports ERROR_PARSE_LOCAL_DATA.
		if (!file.exists())
		{
			;
		}
		else
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;
			try 
			{
				db = dbf.newDocumentBuilder();
				Document doc  = db.parse(file);
				ret = VersionData.parse(doc);
			} 
			catch (ParserConfigurationException | SAXException | IOException | NumberFormatException e) 
			{
				;
			}
		}
		return ret;
	}
	
	//返回空表示失败
	public VersionData parseRemoteVersion()
	{
		VersionData ret = null;
		long now = SystemClock.elapsedRealtime();
		String host = mContext.getString(R.string.app_front_host);
		String port = mContext.getString(R.string.app_front_port);
		String uri = "https://" + host + ":" + port + "/downloads/version.xml" + "?" + Long.toString(now);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try 
		{
			db = dbf.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats its argument as a URI and fetches it.
			Document doc  = db.parse(uri);
			ret = VersionData.parse(doc);		 
		}
		catch (ParserConfigurationException | SAXException | IOException | NumberFormatException e) 
		{
			;	
		}
		return ret;
	}
	
	private boolean downloadFile(String uri, String filename)
	{
		boolean ret = false;
		// filename here is a full path, unlike updateFile, which joins the root itself.
		File file = new File(filename);
		if (file.exists())
		{
			file.delete();
		}
		InputStream input = null;
		OutputStream output = null;
		try
		{
			URL url = new URL(uri);  
			URLConnection conn = url.openConnection();
			input = conn.getInputStream();
			byte[] buffer = new byte[1024];
			output = new FileOutputStream(filename);
            while (true)
            {
            	int len = input.read(buffer);
            	if (len == -1) 
            	{
            		break;
                }
            	output.write(buffer, 0, len);
            }
            output.close();
			input.close();
			// This reports success once the stream is fully copied. Unlike updateFile, it does no
			// size check.
			ret = true;			
		}
		catch (Exception e)
		{
			close(output);
			close(input);
		}
		return ret;
	}
	
	private boolean updateFile(FileData fileData, Handler handler)
	{
		boolean retcode = false;
		// The first message carries the tag and total size with a count of 0, which the activity
		// uses for its label and progress maximum.
		sendDownloadMessage(handler, fileData.tag, 0, fileData.size);
		String root = getRoot();
		File file = new File(root, fileData.filename);
		// Names that resolve outside the root, such as "../x", make this return false, which
		// update reports as ERROR_DOWNLOAD_FILE.
		if (!isInsideRoot(root, file))
		{
			return retcode;
		}
		// The old file is deleted first, so a failed download leaves no file, and compareVersion
		// treats it as missing next time.
		if (file.exists())
		{
			file.delete();
		}
		long download_size = 0;
		InputStream input = null;
		OutputStream output = null;
		try
		{
			String filename = root + fileData.filename;
			URL url = new URL(fileData.url);  
			URLConnection conn;
			conn = url.openConnection();  
			input = conn.getInputStream();
			byte[] buffer = new byte[1024];
			output = new FileOutputStream(filename);
            while (true)
            {
            	int len = input.read(buffer);
            	if (len == -1) 
            	{
            		break;
                }
            	output.write(buffer, 0, len);
            	download_size += len;	
				// A progress message is sent for every chunk read, carrying only the running
				// total.
				sendDownloadMessage(handler, null, download_size, 0);
            }
            output.close();
			input.close();
			// Success needs the byte count to equal the manifest size. If 999 of 1000 bytes
			// arrive, this returns false, and the short file stays on disk.
			if (download_size == fileData.size)
			{
				retcode = true;
			}
		} 
		catch (Exception e)
		{
			close(output);
			close(input);
		}
		return retcode;
	}
	
	private static void close(Closeable stream)
	{
		try
		{
			if (stream != null)
			{
				stream.close();
			}
		}
		catch (IOException e) {}
	}
	
	/**
	 * The root's separator is appended so a sibling such as files2 does not match root files, and
	 * the root itself does not count as inside.
	 */
	private static boolean isInsideRoot(String root, File file)
	{
		try
		{
			String base = new File(root).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	private void sendDownloadMessage(Handler handler, String file, long size, long totalSize)
	{
    	Bundle data = new Bundle();
    	if (file != null)
    	{
    		data.putString(Updater.DOWNLOAD_FILE, file);
    	}
    	data.putLong(Updater.DOWNLOAD_SIZE, size);
    	// The total is included only when positive, so only the first message for each file sets
    	// the bar's maximum.
    	if (totalSize > 0)
    	{
    		data.putLong(Updater.DOWNLOAD_TOTAL_SIZE, totalSize);
    	}
		Message msg = new Message();
		msg.what = DOWNLOAD_PROGRESS;
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	/**
	 * Blocking work, so it must run off the main thread. Every path ends by sending exactly one
	 * status code other than DOWNLOAD_PROGRESS.
	 */
	public void update(Handler handler)
	{
		if (!hasInternet())
		{
			handler.sendEmptyMessage(ERROR_NETWORK);
			return;
		}
		else
		{
			VersionData local = parseLocalVersion();
            if (local == null)
            {
            	handler.sendEmptyMessage(ERROR_PARSE_LOCAL_DATA);
            	return;
            }
            else
            {
                VersionData remote = parseRemoteVersion();
                if (remote == null)
                {
                	handler.sendEmptyMessage(ERROR_PARSE_REMOTE_DATA);
                	return;
                }
                else
                {
					// With checking on, a version mismatch stops here as incompatible and nothing
					// is downloaded.
					ArrayList<FileData> downloads = compareVersion(remote, local);
					if (downloads == null)
					{
						handler.sendEmptyMessage(ERROR_NO_COMPATIBLE);
						return;
					}
					else
					{
						if (downloads.isEmpty())
						{
							handler.sendEmptyMessage(NO_ERROR);
						}
						else
						{
							Iterator<FileData> it = downloads.iterator();
							FileData data = null;
							while (it.hasNext())
							{
								data = it.next();
								// The loop stops at the first failure without touching
								// version.xml, so the local manifest still describes the old set
								// and the next run compares again.
								if (!updateFile(data, handler))
								{
									//表示文件下载失败
									handler.sendEmptyMessage(ERROR_DOWNLOAD_FILE);
									return;
								}
							}
							//所有文件更新完成后再下载version.xml
							String filename = getRoot() + "version.xml";
							long now = SystemClock.elapsedRealtime();
							String host = mContext.getString(R.string.app_front_host);
							String port = mContext.getString(R.string.app_front_port);
							String uri = "https://" + host + ":" + port + "/downloads/version.xml" + "?" + Long.toString(now);					
							if (!downloadFile(uri, filename))
							{
								//表示文件下载失败
								handler.sendEmptyMessage(ERROR_DOWNLOAD_FILE);
								return;
							}
							else
							{
								//全部下载完成
								handler.sendEmptyMessage(NO_ERROR);
							}
						}
					}
                }
            }
		}
	}
}
