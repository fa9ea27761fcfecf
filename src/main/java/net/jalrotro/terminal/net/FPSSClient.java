/*
 * Keeps a TLS stream open to the first reachable server from a list of "host:port" entries. It
 * logs in and relays decoded market data to ClientStreamServer and to App's websocket events. A
 * pooled reader thread copies each incoming packet into a single-producer Disruptor ring. This
 * object is the only consumer: it dispatches packets by type, caches per-contract state and tracks
 * subscriptions. The static request maps and flags outlive an instance, so a replacement client
 * can resubscribe on METADATA. When a read fails, the ring is shut down and a timer passes this
 * instance to App to reconnect.
 */
package net.jalrotro.terminal.net;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.lmax.disruptor.util.DaemonThreadFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.jalrotro.Tick;
import net.jalrotro.enums.RemoveReason;
import net.jalrotro.enums.SecType;
import net.jalrotro.enums.StreamMsgType;
import net.jalrotro.enums.StreamResponseType;
import net.jalrotro.terminal.App;
import net.jalrotro.terminal.Contract;
import net.jalrotro.terminal.cfg.Config;
import net.jalrotro.terminal.client.ClientStreamServer;
import net.jalrotro.terminal.http.FullTradeWS;

public class FPSSClient implements EventHandler<StreamPacket> {

	private String host;
	private String pass;
	private final List<String> hosts;
	/**
	 * A one-byte zero payload, reused as the body of STOP in requestStop.
	 */
	private static final byte[] PING = new byte[1];
	private String user;
	/**
	 * Reason from the most recent DISCONNECTED packet; handleInvoluntaryDisconnect reads it to
	 * decide whether to reconnect and after how long.
	 */
	private volatile RemoveReason last;
	/**
	 * Stays null until METADATA arrives. isVerified and the pinger both treat null as not logged
	 * in.
	 */
	private volatile String perms;
	private final AtomicBoolean isConnected = new AtomicBoolean();
	private final AtomicBoolean foundServer = new AtomicBoolean();

	private SSLSocket client;
	private volatile PacketStream2 io;
	/**
	 * These four maps are keyed by the server's numeric contract id and are touched only on the
	 * consumer thread, so plain HashMaps suffice; START and STOP clear them.
	 */
	private final HashMap<Integer, Tick> lastQuotes = new HashMap<>();
	private final HashMap<Integer, Tick> lastTrades = new HashMap<>();
	private final HashMap<Integer, OHLCVC> lastOHLCVC = new HashMap<>();
	private final HashMap<Integer, Contract> idToContract = new HashMap<>();

	private Disruptor<StreamPacket> dr;
	private RingBuffer<StreamPacket> rb;

	/**
	 * Pending requests are keyed by request id and wait for a SUBSCRIBED response that moves them
	 * into the active maps. They are static, so they survive a reconnect that builds a new client.
	 */
	private static final ConcurrentHashMap<Integer, Contract> tradeReqs =
			new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Integer, Contract> quoteReqs =
			new ConcurrentHashMap<>();
	/**
	 * Active subscriptions map each contract to itself as a set; METADATA replays every key.
	 */
	private static final ConcurrentHashMap<Contract, Contract> activeTrades =
			new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Contract, Contract> activeQuotes =
			new ConcurrentHashMap<>();

	/**
	 * One of these threads runs the reader loop from startMessageProcessing; shutdownNow on
	 * disconnect ends it.
	 */
	private final ExecutorService exec = Executors.newFixedThreadPool(2);

	/**
	 * Full-stream subscriptions, remembered statically so each METADATA can request them again.
	 */
	private static final Set<SecType> useFullTrades = ConcurrentHashMap.newKeySet();
	private static final AtomicBoolean useFullTradesWSOpt = new AtomicBoolean();
	private static final AtomicBoolean useFullTradesWSStk = new AtomicBoolean();
	private static final AtomicBoolean useFullOpenInterest = new AtomicBoolean();
	private Timer pinger;
	private final FITReader fitReader = new FITReader();
	/**
	 * Scratch array that fitReader.readChanges fills; index 0 is the contract id. It is shared
	 * across packets, so it must only be used on the consumer thread.
	 */
	private final int[] alloc = new int[32];
	private final boolean isToken;
	/**
	 * Set after the first successful METADATA in this JVM; it limits the credential hint on
	 * DISCONNECTED to logins that never succeeded.
	 */
	private static final AtomicBoolean madeConnect = new AtomicBoolean();
	/**
	 * Time of the last requestStop; for 5000 ms afterwards, packets for unknown contract ids are
	 * dropped without logging.
	 */
	private volatile long lastStop = 0;

	/**
	 * Installs the truststore, then blocks until some listed server accepts a TLS connection,
	 * retrying every RECONNECT_WAIT ms with no limit. isToken false means METADATA does not send
	 * RECONNECTED to local clients.
	 */
	public FPSSClient(String... hostnames) throws IOException {
		createTrust();
		hosts = Arrays.asList(hostnames);
		if (!findAndConnectToServer()) {
			App.logger.error(
					"[FPSS] Unable to connect to any listed streaming servers. Please ensure you are not trying to use the test server and there is no scheduled maintenance. Theta Terminal will attempt to connect to an available server every "
							+ Config.getInt("RECONNECT_WAIT") + "ms...");
			while (!findAndConnectToServer()) {
				try {
					Thread.sleep(Config.getInt("RECONNECT_WAIT"));
				} catch (Exception e) {
					App.logger.debug("interrupt", e);
				}
			}
		}
		foundServer.set(true);
		isToken = false;
	}

	/**
	 * Used for reconnecting: it copies the old credentials but opens no socket, so the caller must
	 * run findAndConnectToServer and then login(). isToken true makes METADATA send RECONNECTED to
	 * local clients.
	 */
	public FPSSClient(FPSSClient old, String... hostnames) {
		hosts = Arrays.asList(hostnames);
		this.user = old.user;
		this.pass = old.pass;
		isToken = true;
	}

	/**
	 * Tries hosts in list order and stops at the first that connects and starts processing,
	 * returning false only if every entry fails. An entry without a colon throws an index
	 * exception, which the generic catch logs before moving to the next host.
	 */
	public boolean findAndConnectToServer() {
		for (String s : hosts) {
			try {
				String[] t = s.split(":");
				this.connect(t[0], Integer.parseInt(t[1]));
				startMessageProcessing();
				this.host = s;
				return true;
			} catch (IOException e) {
				// specific handling for a Java-related encryption problem
				if (e instanceof SocketException
						&& (e.getCause() instanceof NoSuchAlgorithmException)) {
					App.logger.error(
							"Java does not recognize encryption the algorithm. Please try using a newer version of java.",
							e);
				}
			} catch (Exception e) {
				App.logger.error("Unable to connect to: " + s
						+ "because of the exception below. Attempting to connect to another server...",
						e);
			}
		}
		return false;
	}

	private void connect(String hostname, int port) throws IOException {
		client = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
		// A blocked read that waits longer than 10 s throws, which the reader loop handles as a
		// disconnect. Connecting itself is limited to 2 s.
		client.setTcpNoDelay(true);
		client.setSoTimeout(10000);
		try {
			client.connect(new InetSocketAddress(hostname, port), 2000);
			client.startHandshake();
			io = new PacketStream2(client.getInputStream(), client.getOutputStream());
		} catch (IOException e) {
			// Closes the failed socket before rethrowing so findAndConnectToServer can move on to
			// the next host.
			client.close();
			throw e;
		}
	}

	/**
	 * Credentials layout: a zero byte, a 2-byte user length, the user bytes, then the password
	 * bytes, whose length is whatever remains. For user "ab" and password "xyz" that is 3 + 2 + 3
	 * = 8 bytes. getBytes uses the platform default charset.
	 */
	public void login(String user, String pass) {
		this.user = user;
		this.pass = pass;
		App.logger.info("[FPSS] Attempting login as " + user);
		ByteBuffer out = ByteBuffer.allocate(3 + user.getBytes().length + pass.getBytes().length);
		out.put((byte) 0);
		out.putShort((short) user.getBytes().length);
		out.put(user.getBytes());
		out.put(pass.getBytes());
		sendMsg(StreamMsgType.CREDENTIALS, out.array());
	}

	/**
	 * Resends the stored credentials, as needed by an instance built with the reconnect
	 * constructor.
	 */
	public void login() {
		App.logger.info("[FPSS] Attempting login as " + user);
		ByteBuffer out = ByteBuffer.allocate(3 + user.getBytes().length + pass.getBytes().length);
		out.put((byte) 0);
		out.putShort((short) user.getBytes().length);
		out.put(user.getBytes());
		out.put(pass.getBytes());
		sendMsg(StreamMsgType.CREDENTIALS, out.array());
	}

	/**
	 * A failed write closes the socket, which ends the reader loop; returning false lets the
	 * pinger cancel itself.
	 */
	public boolean sendPing() {
		try {
			io.write(StreamMsgType.PING, PING, 1);
			return true;
		} catch (IOException e) {
			App.logger.debug("Error sending ping", e);
			close();
			return false;
		}
	}

	/**
	 * When any message other than DISCONNECTED fails to send, the socket is closed, and the reader
	 * loop's failure then drives the reconnect.
	 */
	public void sendMsg(StreamMsgType msg, byte[] data) {
		try {
			io.write(msg, data, data.length);
		} catch (IOException e) {
			App.logger.debug("Error sending message", e);
			if (msg != StreamMsgType.DISCONNECTED) {
				close();
			}
		}
	}

	/**
	 * Payload is the 4-byte request id followed by the contract bytes. A removal drops the pending
	 * and active entries at once, without waiting for the server's reply. Replays from METADATA
	 * use id -1.
	 */
	public void requestQuote(Contract con, int id, boolean isRemove) {
		if (isRemove) {
			quoteReqs.remove(id);
			activeQuotes.remove(con);
		} else {
			quoteReqs.put(id, con);
		}
		byte[] conBytes = con.toBytes();
		ByteBuffer b = ByteBuffer.allocate(4 + conBytes.length);
		b.putInt(id);
		b.put(conBytes);
		sendMsg(isRemove ? StreamMsgType.REMOVE_QUOTE : StreamMsgType.QUOTE, b.array());
	}

	public void requestTrade(Contract con, int id, boolean isRemove) {
		if (isRemove) {
			tradeReqs.remove(id);
			activeTrades.remove(con);
		} else {
			tradeReqs.put(id, con);
		}
		byte[] conBytes = con.toBytes();
		ByteBuffer b = ByteBuffer.allocate(4 + conBytes.length);
		b.putInt(id);
		b.put(conBytes);
		sendMsg(isRemove ? StreamMsgType.REMOVE_TRADE : StreamMsgType.TRADE, b.array());
	}

	/**
	 * Payload is the 4-byte id plus one security-code byte; full-trade streams are not tracked per
	 * request id.
	 */
	public void requestFullTrade(SecType sec, int id, boolean isRemove) {
		ByteBuffer b = ByteBuffer.allocate(5);
		b.putInt(id);
		b.put((byte) sec.code());
		sendMsg(isRemove ? StreamMsgType.REMOVE_TRADE : StreamMsgType.TRADE, b.array());
		// The static set makes every later METADATA resubscribe to full trades of its securities,
		// until they are removed.
		if (isRemove) {
			useFullTrades.remove(sec);
		} else {
			useFullTrades.add(sec);
		}
	}

	/**
	 * Sends 1 as the security byte for OPTION and 0 for every other type.
	 */
	public void requestFullTradeWS(SecType sec, int id, boolean isRemove, FullTradeWS handle) {
		ByteBuffer b = ByteBuffer.allocate(5);
		b.putInt(id);
		b.put((byte) (sec == SecType.OPTION ? 1 : 0));
		sendMsg(isRemove ? StreamMsgType.REMOVE_TRADE : StreamMsgType.TRADE, b.array());
		if (sec == SecType.OPTION) {
			useFullTradesWSOpt.set(!isRemove);
		} else if (sec == SecType.STOCK) {
			useFullTradesWSStk.set(!isRemove);
		}
	}

	public void requestFullTradeWS(SecType sec, int id, boolean isRemove) {
		ByteBuffer b = ByteBuffer.allocate(5);
		b.putInt(id);
		b.put((byte) sec.code());
		sendMsg(isRemove ? StreamMsgType.REMOVE_TRADE : StreamMsgType.TRADE, b.array());
		if (sec == SecType.OPTION) {
			useFullTradesWSOpt.set(!isRemove);
		} else if (sec == SecType.STOCK) {
			useFullTradesWSStk.set(!isRemove);
		}
	}

	/**
	 * The security byte is always 1 here, and the flag records whether the stream should be
	 * replayed on METADATA.
	 */
	public void requestFullOpenInt(int id, boolean isRemove) {
		ByteBuffer b = ByteBuffer.allocate(5);
		b.putInt(id);
		b.put((byte) 1);
		sendMsg(isRemove ? StreamMsgType.REMOVE_OPEN_INTEREST
				: StreamMsgType.OPEN_INTEREST, b.array());
		useFullOpenInterest.set(!isRemove);
	}

	/**
	 * Closing the socket makes the reader's blocking read throw, which leads into
	 * handleInvoluntaryDisconnect.
	 */
	public void close() {
		try {
			client.close();
		} catch (Exception e) {
			App.logger.error("Error closing client", e);
		}
	}

	@SuppressWarnings("unchecked")
	private void startMessageProcessing() {
		int queueDepth = Config.getInt("FPSS_QUEUE_DEPTH");
		// Rounds FPSS_QUEUE_DEPTH up to a power of two, because the Disruptor needs one. For
		// example, 1000 becomes 1 << (32 - numberOfLeadingZeros(999)) = 1 << 10 = 1024, 1024 stays
		// 1024, and 0 or 1 give 1.
		int actualQueueSize =
				1 << (queueDepth == 0 ? 0 : (32 - Integer.numberOfLeadingZeros(queueDepth - 1)));
		// Ring slots are preallocated packets with 256-byte buffers that readCopy refills in
		// place.
		dr = new Disruptor<>(() -> new StreamPacket(0, new byte[256], -1), actualQueueSize,
				DaemonThreadFactory
						.INSTANCE, ProducerType.SINGLE, new BlockingWaitStrategy());
		dr.handleEventsWith(this);
		rb = dr.start();
		// Producer loop: claim a slot, fill it from the socket, publish it. This is the only
		// writer, matching ProducerType.SINGLE, and the loop ends only when an exception is
		// thrown.
		exec.submit(() -> {
			try {
				while (true) {
					long id = rb.next();
					io.readCopy(rb.get(id));
					rb.publish(id);
				}
			} catch (IOException e) {
				App.logger.debug("Involuntary disconnect: ", e);
				close();
				handleInvoluntaryDisconnect();
			} catch (Exception e) {
				App.logger.error(
						"An unexpected error has occurred. Attempting to reconnect to Theta Data...",
						e);
				close();
				handleInvoluntaryDisconnect();
			}
		});
	}

	@Override
	public void onEvent(StreamPacket event, long sequence, boolean endOfBatch) throws Exception {
		try {
			processMessage(event);
		} catch (Exception e) {
			App.logger
					.error("An unexpected error has occurred. Attempting to reconnect to Theta Data...",
							e);
			close();
		}
	}

	private void processMessage(StreamPacket p) throws Exception {
		if (p == null || p.msg() == null) {
			App.logger.error("Null packet msg");
			return;
		}
		switch (p.msg()) {
			case QUOTE:
				processQuote(p);
				break;
			case TRADE:
				processTrade(p);
				break;
			case CONTRACT:
				processContract(p);
				break;
			case OPEN_INTEREST:
				processOpenInt(p);
				break;
			case OHLCVC:
				processOHLCVC(p);
				break;
			// Cached ticks, bars and id mappings are dropped, so data after START or STOP needs
			// fresh CONTRACT packets and rebuilds its ticks from scratch.
			case START:
				lastQuotes.clear();
				lastTrades.clear();
				lastOHLCVC.clear();
				idToContract.clear();
				ClientStreamServer.sendMsg(p.msg(), p.data(), 0, p.len());
				if (App.getWsEvents() != null) {
					App.getWsEvents().state("START");
				}
				break;
			case STOP:
				lastQuotes.clear();
				lastTrades.clear();
				lastOHLCVC.clear();
				idToContract.clear();
				ClientStreamServer.sendMsg(p.msg(), p.data(), 0, p.len());
				if (App.getWsEvents() != null) {
					App.getWsEvents().state("STOP");
				}
				break;
			case PING:
				break;
			// Payload is a 4-byte request id and then a 4-byte response code narrowed to short.
			// The raw bytes go to local clients before being decoded.
			case REQ_RESPONSE:
				ClientStreamServer.sendMsg(StreamMsgType.REQ_RESPONSE, p.data(), 0,
						p.len());
				ByteBuffer bb = ByteBuffer.wrap(p.data());
				int reqId = bb.getInt();
				StreamResponseType
						response =
						StreamResponseType.from((short) bb.getInt());
				if (App.getWsEvents() != null) {
					App.getWsEvents().reqResponse(reqId, response);
				}
				if (response != StreamResponseType.SUBSCRIBED) {
					break;
				}
				// Quote ids are checked before trade ids, so an id pending in both maps only moves
				// the quote.
				if (quoteReqs.containsKey(reqId)) {
					activeQuotes.put(quoteReqs.get(reqId), quoteReqs.get(reqId));
					quoteReqs.remove(reqId);
				} else if (tradeReqs.containsKey(reqId)) {
					activeTrades.put(tradeReqs.get(reqId), tradeReqs.get(reqId));
					tradeReqs.remove(reqId);
				}
				break;
			case ERROR:
				App.logger.warn("FPSS ERROR: " + new String(p.data()));
				break;
			case RECONNECTED:
				ClientStreamServer.sendMsg(StreamMsgType.RECONNECTED);
				break;
			case SESSION_TOKEN:
				break;
			// METADATA marks a successful login and carries the permission text. Any exception in
			// this block is swallowed, which can leave isConnected false.
			case METADATA:
				try {
					perms = new String(p.data(), 0, p.len());
					App.logger.info("[FPSS] CONNECTED: [" + host + "], Bundle: " + perms);
					startPinging();

					if (isToken) {
						ClientStreamServer.sendMsg(StreamMsgType.RECONNECTED);
					}
					for (SecType sec : useFullTrades) {
						requestFullTrade(sec, -1, false);
					}
					if (useFullOpenInterest.get()) {
						requestFullOpenInt(-1, false);
					}
					if (useFullTradesWSOpt.get()) {
						requestFullTradeWS(SecType.OPTION, -1, false);
					}
					if (useFullTradesWSStk.get()) {
						requestFullTradeWS(SecType.STOCK, -1, false);
					}
					// Pending requests that never got SUBSCRIBED are dropped, not resent. Each
					// active one is replayed with id -1, which also puts it back into the pending
					// map under key -1.
					tradeReqs.clear();
					quoteReqs.clear();
					for (Contract c : activeQuotes.keySet()) {
						requestQuote(c, -1, false);
					}
					for (Contract c : activeTrades.keySet()) {
						requestTrade(c, -1, false);
					}
					madeConnect.set(true);
					isConnected.set(true);
				} catch (Exception ignored) {
				}
				break;
			case DISCONNECTED:
				// The first 2 bytes of the payload are the reason code. Nothing is forwarded here;
				// reconnect logic runs once the socket read fails.
				last = RemoveReason.from(ByteBuffer.wrap(p.data()).getShort());
				App.logger.warn("[FPSS] Disconnected from server: " + last);
				if (!madeConnect.get() && (last == RemoveReason.INVALID_CREDENTIALS
						|| last == RemoveReason.GENERAL_VALIDATION_ERROR)) {
					App.logger.warn("Your password might contain invalid characters. Try resetting it: https://jalrotro.net > sign out > log in > forgot password.");
				}
				host = null;
				return;
		}
	}

	/**
	 * readChanges returns the count of values written to alloc. The first trade for a contract
	 * builds a Tick from size - 1 fields, and later trades apply the changes to the cached Tick.
	 * Each later trade also updates that contract's OHLCVC bar, which must have arrived earlier,
	 * or an error is logged.
	 */
	private void processTrade(StreamPacket p) {
		fitReader.open(p.data(), p.len());
		int size = fitReader.readChanges(alloc);
		Contract c = idToContract.get(alloc[0]);
		if (c == null) {
			if (System.currentTimeMillis() - lastStop > 5000) {
				App.logger.error("No contract for contract ID: " + alloc[0]);
			}
			return;
		}
		Tick last = lastTrades.get(alloc[0]);
		if (last == null) {
			lastTrades.put(alloc[0], new Tick(size - 1).readID(alloc));
			if (App.getWsEvents() != null) {
				App.getWsEvents().handleTrade(c, lastTrades.get(alloc[0]));
			}
			ClientStreamServer.sendMsg(StreamMsgType.TRADE, c, lastTrades.get(alloc[0]));
		} else {
			last.readID(alloc, size);
			OHLCVC lastO = lastOHLCVC.get(alloc[0]);
			if (lastO != null) {
				lastO.processTrade(last.data());
				if (App.getWsEvents() != null) {
					App.getWsEvents().readOHLC(c, lastOHLCVC.get(alloc[0]).tick(), true);
				}
				ClientStreamServer.sendMsg(StreamMsgType.OHLCVC, c,
						lastOHLCVC.get(alloc[0]).tick());
			} else {
				App.logger.error("Unexpected null OHLCVC: " + c);
			}
			if (App.getWsEvents() != null) {
				App.getWsEvents().handleTrade(c, last);
			}
			ClientStreamServer.sendMsg(StreamMsgType.TRADE, c, last);
		}
	}

	/**
	 * Only the first OHLCVC packet for a contract is used to create its bar. Trades update it
	 * afterwards, and a repeat packet is logged as unexpected.
	 */
	private void processOHLCVC(StreamPacket p) throws IOException {
		fitReader.open(p.data(), p.len());
		fitReader.readChanges(alloc);
		Contract c = idToContract.get(alloc[0]);
		if (c == null) {
			if (System.currentTimeMillis() - lastStop > 5000) {
				App.logger.error("No contract for contract ID: " + alloc[0]);
			}
			return;
		}
		OHLCVC last = lastOHLCVC.get(alloc[0]);
		if (last == null) {
			lastOHLCVC.put(alloc[0], new OHLCVC(alloc));
			ClientStreamServer.sendMsg(StreamMsgType.OHLCVC, c,
					lastOHLCVC.get(alloc[0]).tick());
			if (App.getWsEvents() != null) {
				App.getWsEvents().readOHLC(c, lastOHLCVC.get(alloc[0]).tick(), true);
			}
		} else {
			App.logger.error("Unexpected OHLCVC Message: " + c + " con ID: " + alloc[0]);
		}
	}

	private void processQuote(StreamPacket p) {
		fitReader.open(p.data(), p.len());
		int size = fitReader.readChanges(alloc);
		Contract c = idToContract.get(alloc[0]);
		if (c == null) {
			if (System.currentTimeMillis() - lastStop > 5000) {
				App.logger.error("No contract for contract ID: " + alloc[0]);
			}
			return;
		}
		Tick last = lastQuotes.get(alloc[0]);
		if (last == null) {
			lastQuotes.put(alloc[0], new Tick(size - 1).readID(alloc));
			if (App.getWsEvents() != null) {
				App.getWsEvents().readQuote(c, lastQuotes.get(alloc[0]));
			}
			ClientStreamServer.sendMsg(StreamMsgType.QUOTE, c, lastQuotes.get(alloc[0]));
		} else {
			last.readID(alloc, size);
			if (App.getWsEvents() != null) {
				App.getWsEvents().readQuote(c, last);
			}
			ClientStreamServer.sendMsg(StreamMsgType.QUOTE, c, last);
		}
	}

	/**
	 * Payload is a 4-byte contract id followed by the contract bytes; a repeated id replaces the
	 * earlier mapping.
	 */
	private void processContract(StreamPacket p) {
		Contract con = new Contract(true).fromBytes(p.data(), 4, p.len() - 4);
		int id = ByteBuffer.wrap(p.data()).getInt();
		idToContract.put(id, con);
	}

	/**
	 * Open interest is not cached, so each packet becomes a new Tick.
	 */
	private void processOpenInt(StreamPacket p) throws IOException {
		fitReader.open(p.data(), p.len());
		int size = fitReader.readChanges(alloc);
		Contract c = idToContract.get(alloc[0]);
		if (c == null) {
			if (System.currentTimeMillis() - lastStop > 5000) {
				App.logger.error("No contract for contract ID: " + alloc[0]);
			}
			return;
		}
		ClientStreamServer
				.sendMsg(StreamMsgType.OPEN_INTEREST, c, new Tick(size - 1).readID(alloc));
	}

	/**
	 * The first ping goes out after 2000 ms and then every 100 ms. The task cancels its own timer
	 * when perms is null or a ping fails. Each METADATA creates a new Timer.
	 */
	private void startPinging() {
		pinger = new Timer();
		pinger.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					if (perms == null) {
						pinger.cancel();
						return;
					}
					if (!sendPing()) {
						pinger.cancel();
					}
				} catch (Exception e) {
					pinger.cancel();
				}
			}
		}, 2000, 100);
	}

	/**
	 * Runs on the reader thread after the socket is closed.
	 */
	private void handleInvoluntaryDisconnect() {
		try {
			// Lets the consumer process what is already queued, such as the DISCONNECTED reason
			// read below, before it stops.
			dr.shutdown(1, TimeUnit.SECONDS);
		} catch (Exception ignored) {
			dr.halt();
		}
		// On ACCOUNT_ALREADY_CONNECTED no reconnect is scheduled and local clients receive no
		// DISCONNECTED.
		if (last == RemoveReason.ACCOUNT_ALREADY_CONNECTED) {
			isConnected.set(false);
			exec.shutdownNow();
			return;
		}
		isConnected.set(false);
		ClientStreamServer.sendMsg(StreamMsgType.DISCONNECTED);
		final FPSSClient old = this;
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				App.handleInvoluntaryDisconnectFPSS(old);
			}
		}, last == RemoveReason.TOO_MANY_REQUESTS ? 130000 : 2000);
		exec.shutdownNow();
	}

	/**
	 * Copies the bundled client.jks into ROOT_DIR on every start, overwriting any existing file,
	 * then points the JVM-wide truststore properties at it. This has to run before the default SSL
	 * factory is first used, since the properties are read when the default context initializes.
	 * The 250 ms pause happens only when the file did not exist before.
	 */
	private static void createTrust() throws IOException {
		File f = new File(App.ROOT_DIR, "client.jks");
		boolean exists = f.exists();
		f.createNewFile();
		try (InputStream in = App.class.getResourceAsStream("/client.jks")) {
			Files.write(f.toPath(), in.readAllBytes());
		}
		if (!exists) {
			try {
				Thread.sleep(250);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.setProperty("javax.net.ssl.trustStore", f.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	public boolean isVerified() {
		return perms != null;
	}

	public String getUser() {
		return user;
	}

	public boolean isConnected() {
		return isConnected.get();
	}

	public boolean foundServer() {
		return foundServer.get();
	}

	/**
	 * Sends STOP with the one-byte payload and records the time, which mutes missing-contract
	 * errors for the next 5000 ms.
	 */
	public void requestStop() {
		sendMsg(StreamMsgType.STOP, PING);
		lastStop = System.currentTimeMillis();
	}
}
