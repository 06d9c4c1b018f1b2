/*
 * Keeps at most one TLS connection, opened by a SocketConnector thread only when the single pool
 * slot is empty. Each new connection goes to a receive thread, index attemptCount % 2, before it
 * is queued. send() writes a prefix-and-length framed packet to the pooled connection. A closed
 * connection is removed so the connector opens another, and the packet in hand is dropped.
 * activate() or wake() releases the connector, which starts suspended and idle.
 */
package com.elvalio.itelmobiledialer.signalling.sockets;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.transport.SIPRecvThreadTLS;
import com.elvalio.itelmobiledialer.signalling.transport.SocketEventListener;
import com.elvalio.itelmobiledialer.util.AppUtil;
import com.elvalio.itelmobiledialer.util.ByteArray;
import net.tls.probe.TlsSocketClient;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public class TlsSocketManager implements SocketEventListener {
	private SIPProvider provider = null;
	/**
	 * Single slot; its emptiness is what lets the connector open the next connection.
	 */
	private ArrayBlockingQueue<TlsSocketClient> tlsSockets = null;
	private SIPRecvThreadTLS[] receiveThreads = null;

	/**
	 * Reset by activate() and advanced only when send() finds its connection gone.
	 */
	private volatile int sendCounter;

	private SocketConnector connector;
	private volatile boolean active;

	/**
	 * Returns without sending and without error when the connection is closed or the pool is
	 * empty; both cases wake the connector.
	 */
	public void send(final ByteArray packet) throws IOException {
		TlsSocketClient socket = tlsSockets.peek();

		if (socket != null) {
			if (socket.isClosed()) {
				try {
					tlsSockets.remove(socket);
				} catch (Exception e) {
				}
				connector.wake();
				return;
			} else {
				try {

					// Header is getHeaderLength() prefix bytes padded with random bytes, then the
					// payload length in two big-endian bytes. For example, 258 gives 0x01 0x02.
					ByteArray header = new ByteArray(SIPProvider.getProfile().getHeaderLength() + 2);
					byte[] tempHeader = SIPProvider.getHeaderPrefix();

					if (SIPProvider.getProfile().getHeaderLength() > 0) {
						System.arraycopy(tempHeader, 0, header.arr, 0,
						        tempHeader.length > SIPProvider.getProfile().getHeaderLength() ? SIPProvider.getProfile().getHeaderLength() : tempHeader.length);

						for (int i = tempHeader.length; i < SIPProvider.getProfile().getHeaderLength(); i++) {
							header.arr[i] = (byte) (AppUtil.randomInt() & 0xff);
						}

					}

					header.arr[SIPProvider.getProfile().getHeaderLength()] = (byte) ((packet.length >> 8) & 255);
					header.arr[SIPProvider.getProfile().getHeaderLength() + 1] = (byte) (packet.length & 255);

					header.length = SIPProvider.getProfile().getHeaderLength() + 2;
					packet.prepend(header);


					if (!socket.isClosed()){
						socket.write(packet.arr, packet.offset, packet.length);

					} else {
						try {
							tlsSockets.remove(socket);
						} catch (Exception e) {
						}
						connector.wake();
					}

				} catch (Exception e) {
					// remove() drops the head of the single-slot pool before the exception is
					// rethrown.
					try {
						tlsSockets.remove();
					} catch (Exception e1) {
					}
					connector.wake();
					throw e;
				}
			}
		} else {
			connector.wake();
		}
		// Checked after the write too, so a connection that dropped during it is removed and
		// replaced.
		if (socket != null && (!socket.isConnected() || socket.isClosed())) {
			connector.wake();
			sendCounter++;
			tlsSockets.remove(socket);
		}
	}

	public TlsSocketManager(final SIPProvider provider) {
		this.provider = provider;
		tlsSockets = new ArrayBlockingQueue<TlsSocketClient>(1);
		receiveThreads = new SIPRecvThreadTLS[2];
		for (int i = 0; i < 2; i++) {
			receiveThreads[i] = new SIPRecvThreadTLS(this.provider, "SIPRecvThreadTLS_" + i, null);
			receiveThreads[i].start();
		}

		sendCounter = 0;

		connector = new SocketConnector();
		active = true;
	}

	@Override
	public void onSocketReady(Socket socket, String address) {
	}

	public void shutdown() {
		active = false;
		for (int i = 0; i < 2; i++) {
			if (receiveThreads[i] != null) {
				receiveThreads[i].terminate();
				// -1 matches no dispatch identifier, so the next connection rebinds the thread.
				receiveThreads[i].socketId = -1;
			}
		}


		for (TlsSocketClient socket : tlsSockets) {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		tlsSockets.clear();

		connector.terminate();
	}

	public boolean isActive() {
		return active;
	}

	public void activate() {
		active = true;
		sendCounter = 0;
		connector.activate();
		tlsSockets.clear();
		for (int i = 0; i < 2; i++) {
			if (receiveThreads[i] != null) {
				receiveThreads[i].socketId = -1;
			}
		}
	}

	/**
	 * The identifier picks the thread by % 2 and is stored with the connection. For example, 5
	 * selects thread 1. A connection that is not connected is ignored.
	 */
	private static void dispatchTo(TlsSocketManager manager, TlsSocketClient clientSocket, final int socketIdentifier) {
		final int index = socketIdentifier % 2;

		if (manager.receiveThreads[index] == null) {
			return;
		}

		if (!clientSocket.isConnected()) {
			return;
		}

		// Rebinds when the identifier differs on an open connection, or when the thread lost its
		// connection, stopped receiving, or holds no open connection.
		if (manager.receiveThreads[index].socketId != socketIdentifier && !clientSocket.isClosed()
		        || manager.receiveThreads[index].connectionLost || !manager.receiveThreads[index].receiving
		            || manager.receiveThreads[index].connection == null
		            || manager.receiveThreads[index].connection.isClosed()) {
			// try to establish the incoming connection --
			try {
				SIPRecvThreadTLS receiveThread = null;
				// A live thread is flagged connectionLost before it gets the new connection. A
				// dead one is replaced by a new started thread at the same index.
				if (manager.receiveThreads[index].isAlive()) {
					manager.receiveThreads[index].connectionLost = true;
					receiveThread = manager.receiveThreads[index];
				} else {
					manager.receiveThreads[index] = new SIPRecvThreadTLS(manager.provider, "SIPRecvThreadTLS_" + index, null);
					manager.receiveThreads[index].start();
					receiveThread = manager.receiveThreads[index];
				}
				receiveThread.setConnection(clientSocket, socketIdentifier);
			} catch (Exception e) {
				e.printStackTrace();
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
			super("TLSSocketProvider");
			suspended = true;
			idle = true;
			running = true;
			start();
		}

		public void terminate() {
			running = false;
			interrupt();
		}

		public void wake() {
			idle = false;
			synchronized (this) {
				notify();
			}
		}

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
				// Also sleeps while the single slot is full, so a new TLS connection is opened
				// only when the previous one has been removed. An interrupt (from terminate) goes
				// back to the running check instead of on to a connection.
				if (suspended || idle || tlsSockets.remainingCapacity() == 0) {
					synchronized (this) {
						try {
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							continue;
						}
					}
				}

				try {
					// The address is re-read for each attempt, so profile changes apply to the
					// next connection. The connect timeout is 5000 ms.
					SIPProvider.signalingAddress = ProtocolInfo
					        .getSocketAddress(SIPProvider.getProfile().getCurrentSignalingProtocol().getAddressList().get(0));
					TlsSocketClient s = new TlsSocketClient();
					s.connect(SIPProvider.signalingAddress, 5000);

					if (s.isConnected()) {
						// Failed attempts also increase attemptCount, so the receive thread chosen
						// by % 2 depends on every attempt, not just successful ones.
						dispatchTo(TlsSocketManager.this, s, attemptCount);
						tlsSockets.put(s);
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
