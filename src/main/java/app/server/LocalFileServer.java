/*
 * Publishes a local audio file over HTTP on the device's Wi-Fi address so a cast receiver can
 * fetch it. One static HttpFileServer on port 8090 starts lazily and is shared by all instances,
 * and the address is cached after its first success. Each served file's directory becomes a server
 * root, and the returned URL names the file.
 */
package app.server;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import web.http.server.HttpFileServer;

import app.music.mediastore.MusicUtils;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class LocalFileServer {

	public static HttpFileServer server;
	public static String ipAddress;
	public static String getLocalIpAddress(Context context) {

		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			// WifiInfo packs the address with its first octet in the low byte, so little-endian
			// hardware must reverse it. An address of 0 gives a one-byte array that getByAddress
			// rejects, so null is returned.
			if (isLittleEndian())
				ipAddress = Integer.reverseBytes(ipAddress);
			byte[] byteAddress = BigInteger.valueOf(ipAddress).toByteArray();

			return InetAddress.getByAddress(byteAddress).getHostAddress();
		}
		catch (Exception ex) {
		}

		// no Wi-Fi address: nothing a cast device could reach
		return null;
	}

	private static boolean isLittleEndian() {
		return ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN);
	}

	public String serveFile(Context context, String dataPath) {

		if (server == null) {
			if (ipAddress == null)
				ipAddress = getLocalIpAddress(context);
			if (ipAddress == null)
				return null;

			server = new HttpFileServer(ipAddress, 8090,false);

			try {
				server.start();
			} catch (Exception e) {
				// not running (e.g. the port is taken): no URL, and the next call tries again
				server = null;
				return null;
			}
		}

		try {
			dataPath = MusicUtils.resolveDataPath(context, dataPath);
			int lastSep = dataPath.lastIndexOf('/');
			String path = dataPath;
			String fileName = "";

			// A separator at index 0 or 1, as in "/a.mp3", leaves fileName empty and serves from
			// ".".
			if (lastSep > 1) {
				fileName = dataPath.substring(lastSep + 1);
				path = dataPath.substring(0, lastSep);
			} else {

				path = ".";
			}

			File rootDir = new File(path);
			if (server.rootDirs == null)
				server.rootDirs = new ArrayList<>();
			// first: the track asked for now wins over a same-named file of a folder served before
			server.rootDirs.add(0, rootDir);

			// URLEncoder turns spaces into '+', so "My Song.mp3" becomes "My+Song.mp3".
			return "http://" + ipAddress + ":8090/" + URLEncoder.encode(fileName, "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}


}
