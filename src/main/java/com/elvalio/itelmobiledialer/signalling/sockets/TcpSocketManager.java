/*
 * Sends signalling packets over a single pooled TCP socket that a SocketConnector thread opens
 * when woken. send() does not remove the socket after a successful write, so one connection
 * carries every packet until it is found closed or a write fails. Then it is removed and the
 * connector is woken. With no pooled socket, the packet is dropped and the connector is woken.
 * Framing depends on the profile: extension "504" uses PacketEncoder alone, and other extensions
 * get a prefix-and-length header.
 */
package com.elvalio.itelmobiledialer.signalling.sockets;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.protocol.builder.PacketEncoder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.transport.SocketEventListener;
import com.elvalio.itelmobiledialer.signalling.transport.TcpRecvThread;
import com.elvalio.itelmobiledialer.util.AppUtil;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public class TcpSocketManager implements SocketEventListener {
	private SIPProvider provider = null;
	private ArrayBlockingQueue<Socket> sockets = null;
	private TcpRecvThread[] receiveThreads = null;
	/**
	 * Only ever set to zero in this class, so receive thread 0 is the one selected in send().
	 */
	private volatile int sendCounter;

	private SocketConnector connector;
	private volatile boolean active;

	public void send(final ByteArray packet) throws IOException {
		Socket socket = sockets.peek();
		final int currentCounter = sendCounter;
		final int currentSocketId = currentCounter % 4;

		// Also rebinds when the thread has no socket or its socket is closed, not only on a
		// generation mismatch.
		if (receiveThreads[currentSocketId] != null && socket != null) {
			if (receiveThreads[currentSocketId].paused
			        || receiveThreads[currentSocketId].socket == null
			        || receiveThreads[currentSocketId].socket.isClosed()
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


		if (socket != null) {
			if (socket.isClosed()) {
				try {
					sockets.remove(socket);
				} catch (Exception e) {
				}
				connector.wake();
			} else {
				try {
					// For "504", the payload is encoded in place and sent with no length header.
					if (SIPProvider.getProfile().getCurrentSignalingExtension().equals("504")) {
						int length = packet.length;
						packet.length = PacketEncoder.encode(packet.arr, length);

					} else {
						// Same header layout as in the other managers: prefix bytes
						// (random-padded), then a two-byte big-endian length.
						ByteArray header = new ByteArray(SIPProvider.getProfile().getHeaderLength() + 2);
						byte[] tempHeader = SIPProvider.getHeaderPrefix();

						if (SIPProvider.getProfile().getHeaderLength() > 0) {
							System.arraycopy(tempHeader,
							        0, header.arr, 0,
							        tempHeader.length > SIPProvider.getProfile().getHeaderLength() ? SIPProvider.getProfile().getHeaderLength() : tempHeader.length);

							for (int i = tempHeader.length; i < SIPProvider.getProfile().getHeaderLength(); i++) {
								header.arr[i] = (byte) (AppUtil.randomInt() & 0xff);
							}

						}

						header.arr[SIPProvider.getProfile().getHeaderLength()] = (byte) ((packet.length >> 8) & 255);
						header.arr[SIPProvider.getProfile().getHeaderLength() + 1] = (byte) (packet.length & 255);

						header.length = SIPProvider.getProfile().getHeaderLength() + 2;
						packet.prepend(header);
					}


					if (!socket.isClosed()) {
						socket.getOutputStream().write(packet.arr, packet.offset, packet.length);
						socket.getOutputStream().flush();

					} else {
						try {
							sockets.remove(socket);
						} catch (Exception e) {
						}
						connector.wake();
					}

				} catch (Exception e) {
					try {
						sockets.remove(socket);
					} catch (Exception e1) {
					}
					connector.wake();
					throw e;
				}
			}
		} else {
			// Nothing is queued yet, so this packet is lost. The wake lets a later send find a
			// socket.
			connector.wake();
		}
	}

	public TcpSocketManager(final SIPProvider provider) {
		this.provider = provider;
		// Capacity one, so the connector's put() blocks until the current socket is removed.
		sockets = new ArrayBlockingQueue<Socket>(1);
		receiveThreads = new TcpRecvThread[4];
		for (int i = 0; i < 4; i++) {
			// Unlike the EF manager, no SocketEventListener is passed to the receive threads.
			receiveThreads[i] = new TcpRecvThread(this.provider, "SIPRecvThreadTCP_" + i, null, null, false);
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
		for (int i = 0; i < 4; i++) {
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

		connector.terminate();
	}

	/**
	 * Picks the address by profile: the first protocol address for "504", SWITCH_PORT + 22 with
	 * XOR encoding, otherwise SWITCH_PORT + 1. The chosen address is stored as
	 * SIPProvider.signalingAddress before connecting with a 2000 ms timeout.
	 */
	public Socket createSocket() throws IOException {
		if (SIPProvider.getProfile().getCurrentSignalingExtension().equalsIgnoreCase("504")) {
			SIPProvider.signalingAddress = ProtocolInfo.getSocketAddress(
					SIPProvider.getProfile().getCurrentSignalingProtocol().getAddressList().get(0));
		} else if (SIPProvider.getProfile().useXorEncoding) {
			SIPProvider.signalingAddress = new InetSocketAddress(SIPProvider.getProfile().SWITCH_IP.toString(), SIPProvider.getProfile().SWITCH_PORT + 22);
		} else {
			SIPProvider.signalingAddress = new InetSocketAddress(SIPProvider.getProfile().SWITCH_IP.toString(), SIPProvider.getProfile().SWITCH_PORT + 1);
		}
		Socket s = new Socket();
		s.connect(SIPProvider.signalingAddress, 2000);
		if (!s.getTcpNoDelay()) {
			s.setTcpNoDelay(true);
		}

		return s;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Unlike the EF manager, this wakes the connector before clearing the pool.
	 */
	public void activate() {
		active = true;
		sendCounter = 0;
		connector.activate();
		sockets.clear();
		for (int i = 0; i < 4; i++) {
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
			super("UDPSocketProvider");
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
				// Unlike the EF manager's loop, this waits without re-checking the flags inside
				// the lock.
				if (suspended || idle) {
					synchronized (this) {
						try {
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				try {
					final Socket s = createSocket();
					if (s.isConnected()) {
						// Blocks here while a socket is already pooled.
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
