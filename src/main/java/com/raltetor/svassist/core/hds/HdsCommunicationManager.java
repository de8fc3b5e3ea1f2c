package com.raltetor.svassist.core.hds;

import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.dll.EcUtilsNative;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The link to the design tool that runs on this machine.
 */
public class HdsCommunicationManager {

	/** The environment variable that holds the design tool's port. */
	public static final String PORT_VARIABLE = "SVA_HDS_PORT";

	private static HdsCommunicationManager instance;
	private Socket socket;

	public static synchronized HdsCommunicationManager getInstance() {
		if (instance == null) {
			instance = new HdsCommunicationManager();
		}
		return instance;
	}

	/** Opens the client socket to the design tool when its port is set. */
	public void initSVAClientSocket() {
		// An unset or blank variable means no design tool: no socket is opened and socket stays
		// null.
		String port = EcUtilsNative.getInstance().getEnvVarValue(PORT_VARIABLE);
		if (!EcEclipseUtils.isValidNonWhiteString(port)) {
			return;
		}
		try {
			// Only the loopback address is used; the value is trimmed, so " 4000 " gives port
			// 4000.
			socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port.trim()));
			EcLog.debug("connected to the design tool on port " + socket.getPort());
		} catch (IOException | NumberFormatException e) {
			EcLog.exception(e);
		}
	}
}
