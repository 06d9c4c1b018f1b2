/*
 * Keeps a pool of up to three connected TCP sockets and sends each framed signalling packet on the
 * socket at the head of that pool. A SocketConnector thread fills the pool. The connector starts
 * suspended and idle and waits for a notify from wake() or activate(). send() hands its socket to
 * the receive thread at index sendCounter % 3, writes a header followed by the encoded payload,
 * then drops that socket from the pool and wakes the connector. When NetworkState reports EF
 * enabled, two TcpPingThread instances also run and are notified on every send.
 */
package com.elvalio.itelmobiledialer.signalling.sockets;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.transport.NetworkState;
import com.elvalio.itelmobiledialer.signalling.transport.SocketEventListener;
import com.elvalio.itelmobiledialer.signalling.transport.TcpPingThread;
import com.elvalio.itelmobiledialer.signalling.transport.TcpRecvThread;
import com.elvalio.itelmobiledialer.util.AppUtil;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayUtil;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public class TcpEfSocketManager implements SocketEventListener {
	private SIPProvider provider = null;
	/**
	 * Capacity three. The connector blocks in put() while the pool is full, so removing a socket
	 * is what lets it open another.
	 */
	private ArrayBlockingQueue<Socket> sockets = null;
	private TcpRecvThread[] receiveThreads = null;
	private TcpPingThread[] efThreads = null;
	/**
	 * Starts at 1 and is reloaded from the profile in activate(). bypassCount only grows while
	 * this is positive.
	 */
	private int socialPacketLimit;
	/**
	 * Picks the receive thread (counter % 3) and is the generation tag passed with a socket. Only
	 * the bypass branch of send() advances it, and activate() resets it to zero.
	 */
	private volatile int sendCounter;
	private volatile int bypassCount;

	private SocketConnector connector;
	private volatile boolean active;

	/**
	 * Returns silently, sending nothing, while logs are being shared or the network is down. An
	 * IOException from a direct connect or from the write reaches the caller.
	 */
	public void send(final ByteArray packet) throws IOException {

		if (NetworkLogSharingManager.isSharing()) {
			return;
		}

		if (!NetworkState.isConnected()) {
			return;
		}

		// Each send notifies both ping threads, creating them here if EF was off when the
		// constructor ran.
		if (NetworkState.isEfEnabled()) {

			if (efThreads != null) {
				for (int i = 0; i < 2; i++) {
					// notify() needs the thread's monitor held, otherwise it throws
					// IllegalMonitorStateException.
					synchronized (efThreads[i]) {
						try {
							efThreads[i].notify();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				initEfThreads();
			}
		}
		// peek() leaves the socket in the pool; it is removed only after the write.
		Socket socket = sockets.peek();

		// no pooled socket is ready yet, so connect one directly
		if (socket == null) {
			// The 2000 ms connect timeout applies; a failure propagates out of send.
			socket = connectSocket(false);
		}

		final int currentCounter = sendCounter;

		if (!NetworkLogSharingManager.isSharing()) {
			// && binds tighter than ||, so the thread is rebound if it is paused, or if its
			// generation differs and the socket is open. For example, sendCounter 4 uses thread 1,
			// which is rebound unless its generation is already 4.
			final int currentSocketId = currentCounter % 3;
			if (receiveThreads[currentSocketId] != null) {
				if (receiveThreads[currentSocketId].paused
				        || receiveThreads[currentSocketId].generation != currentCounter && !socket.isClosed()) {
					// try to establish the incoming connection --
					try {
						receiveThreads[currentSocketId].pause();
						receiveThreads[currentSocketId].setSocket(socket, currentCounter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// A closed head socket is discarded and replaced, and the packet is dropped without an
		// error.
		if (socket.isClosed()) {
			sockets.remove(socket);

			connector.wake();
		} else {
			try {

				// Frame layout is getHeaderLength() prefix bytes, then a two-byte big-endian
				// payload length.
				ByteArray header = new ByteArray(SIPProvider.getProfile().getHeaderLength() + 2);

				byte[] tempHeader = SIPProvider.getEfHeaderPrefix();

				if (SIPProvider.getProfile().getHeaderLength() > 0) {
					System.arraycopy(tempHeader,
					        0, header.arr, 0,
					        tempHeader.length > SIPProvider.getProfile().getHeaderLength() ? SIPProvider.getProfile().getHeaderLength() : tempHeader.length);

					// Pads a prefix shorter than the header length with random bytes. With a
					// longer prefix, the copy above truncated it and this loop does not run.
					for (int i = tempHeader.length; i < SIPProvider.getProfile().getHeaderLength(); i++) {
						header.arr[i] = (byte) (AppUtil.randomInt() & 0xff);
					}

				}

				// Encodes in place, so the length field carries the encoded size. For example, 300
				// bytes gives 0x01 0x2C. Only the low 16 bits are sent.
				packet.length = ByteArrayUtil.encode(packet.arr, packet.offset, packet.length);

				header.arr[SIPProvider.getProfile().getHeaderLength()] = (byte) ((packet.length >> 8) & 255);
				header.arr[SIPProvider.getProfile().getHeaderLength() + 1] = (byte) (packet.length & 255);

				header.length = SIPProvider.getProfile().getHeaderLength() + 2;

				packet.prepend(header);


				if (!socket.isClosed()) {

					OutputStream outputStream = socket.getOutputStream();
					outputStream.write(packet.arr, packet.offset, packet.length);
					outputStream.flush();

					if (SIPProvider.getProfile().enableSocialBypass == 1 && socialPacketLimit > 0) {
						bypassCount += 1;
					}

				}

			} catch (Exception e) {
				// On failure the pool's head is dropped, the connector is woken and the exception
				// is rethrown.
				try {
					sockets.remove();

				} catch (Exception e1) {
				}
				connector.wake();
				throw e;

			}

			try {
				// After every send the socket leaves the pool and the connector is woken, so each
				// packet normally uses a new connection. A socket that no receive thread took is
				// closed here, since nothing else would close it.
				sockets.remove(socket);
				if (receiveThreads[currentCounter % 3].socket != socket) socket.close();

			} catch (Exception e1) {
			}
			connector.wake();

			// With a limit of 5, the fifth counted write resets bypassCount and advances
			// sendCounter, so the next send uses the next receive thread and a new generation.
			if (bypassCount > 0 && bypassCount % socialPacketLimit == 0) {
				bypassCount = 0;
				connector.wake();
				sendCounter += 1;
				sockets.remove(socket);
			}
		}
	}

	/**
	 * Three receive threads start with no socket and this manager as listener. The connector is
	 * created last and waits until activate() or wake() notifies it.
	 */
	public TcpEfSocketManager(final SIPProvider provider) {
		this.provider = provider;

		socialPacketLimit = 1;

		sockets = new ArrayBlockingQueue<Socket>(3);
		receiveThreads = new TcpRecvThread[3];

		for (int i = 0; i < 3; i++) {
			receiveThreads[i] = new TcpRecvThread(this.provider, "SIPRecvThreadTCP_" + i, null, this, false);
			receiveThreads[i].start();

		}

		initEfThreads();

		sendCounter = 0;
		bypassCount = 0;

		connector = new SocketConnector();
		active = true;

	}

	private void initEfThreads() {
		if (NetworkState.isEfEnabled()) {
			efThreads = new TcpPingThread[2];
			for (int i = 0; i < 2; i++) {
				efThreads[i] = new TcpPingThread(provider, "SIPRecvThreadTCPEF_" + i, this);
				efThreads[i].start();
			}
		}
	}

	@Override
	public void onSocketReady(Socket socket, String address) {
	}

	/** A receive thread's socket closed: it leaves the pool and the connector opens another. */
	@Override
	public void onSocketClosed(Socket socket, String reason) {
		sockets.remove(socket);
		connector.wake();
	}

	/**
	 * Generation -1 matches no counter value. The connector is stopped last, after the pooled
	 * sockets are closed.
	 */
	public void shutdown() {
		active = false;
		for (int i = 0; i < 3; i++) {
			if (receiveThreads[i] != null) {
				receiveThreads[i].terminate();
				receiveThreads[i].generation = -1;
			}
		}


		for (Socket socket : sockets) {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		sockets.clear();

		if (efThreads != null) {
			for (TcpPingThread efSocket : efThreads) {
				if (efSocket != null) {
					efSocket.terminate();
				}
			}
		}

		connector.terminate();
	}

	/**
	 * With initial false, this dials the first address of the current signalling protocol and
	 * records it as SIPProvider.signalingAddress. With initial true, it prefers the first
	 * reply-sending address and records nothing. TCP_NODELAY sends small packets without Nagle
	 * delay.
	 */
	public Socket connectSocket(boolean initial) throws IOException {

		InetSocketAddress socketAddress = ProtocolInfo.getSocketAddress(SIPProvider.getProfile().getCurrentSignalingProtocol().getAddressList().get(0));

		Socket s = new Socket();

		if (!initial) {
			s.connect(socketAddress, 2000);
			SIPProvider.signalingAddress = socketAddress;
		} else {
			if (SIPProvider.getProfile().signallingReplySendingAddress.size() > 0) {
				s.connect(SIPProvider.getProfile().signallingReplySendingAddress.get(0), 2000);
			} else {
				s.connect(socketAddress, 2000);
			}
		}

		if (!s.getTcpNoDelay()) {
			s.setTcpNoDelay(true);
		}

		return s;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Resetting every generation to -1 makes the next send rebind its receive thread.
	 */
	public void activate() {
		active = true;
		sendCounter = 0;
		socialPacketLimit = SIPProvider.getProfile().socialPacketSendingLimit;
		sockets.clear();
		connector.activate();
		for (int i = 0; i < 3; i++) {
			if (receiveThreads[i] != null) {
				receiveThreads[i].generation = -1;
			}
		}
	}

	private class SocketConnector extends Thread {
		private boolean running;
		private boolean suspended;
		private boolean idle;
		int connectedCount = 0;
		private int attemptCount = 0;

		public SocketConnector() {
			super("TCPSigSocketProvider");
			suspended = true;
			idle = true;
			running = true;
			start();
		}

		public void terminate() {
			running = false;
			interrupt();
		}

		/**
		 * Nothing sets idle back to true, so after the first wake the loop keeps connecting,
		 * pausing only in put() or in the wait below.
		 */
		public void wake() {
			idle = false;
			synchronized (this) {
				notify();
			}
		}

		/**
		 * Acts only while both flags are still set. Once wake() has cleared idle, suspended stays
		 * true and run() waits for a notify before each connect.
		 */
		public void activate() {
			if (suspended && idle) {
				suspended = false;
				idle = false;
				attemptCount = 0;
				connectedCount = 0;
				synchronized (this) {
					notify();
				}
			}
		}

		public void run() {
			running = true;

			connectedCount = 0;
			while (running) {
				// Also waits while offline or sharing logs. The check is repeated under the lock, so a
				// notify from activate() or wake() that comes between the two is not lost; a notify
				// during those states still leads to a connect attempt.
				if (suspended || idle || !NetworkState.isConnected() || NetworkLogSharingManager.isSharing()) {
					synchronized (this) {
						try {
							if (suspended || idle || !NetworkState.isConnected() || NetworkLogSharingManager.isSharing()) wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				try {
					// put() blocks while three sockets are pooled. Failed attempts are retried
					// with no pause of their own.
					Socket s = connectSocket(false);
					if (s.isConnected()) {
						sockets.put(s);
						connectedCount++;
						attemptCount++;
					}
				} catch (Exception e) {
					e.printStackTrace();
					attemptCount++;
				}
			}

		}
	}
}
