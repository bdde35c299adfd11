/*
 * Runs a session with a manager server over one non-blocking TCP channel. run() connects and sends
 * a login record, then passes each readable event to tcp_recv_process. That method reads one
 * length-prefixed packet and turns it into an android Message for m_eventHandler. Outgoing packets
 * are a PacketHeader (type and count) plus an optional body record, framed by tcp_send with a
 * total-length prefix. The nested classes fix the byte layouts of the records, with strings stored
 * as MS949 bytes in zero-padded slots of fixed size. The channel and selector exist only once
 * run() has created them, so tcp_send and requestUseIp depend on run() having connected.
 */
package net.caldenor.app.core;

import android.os.Build;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import net.caldenor.app.core.OpenVPNService.ManageClientMessageHandler;

/**
 * Implements Runnable so the whole session, including the replies sent from the receive path, runs
 * on one thread; everything but the selector and channel is fixed by the constructor.
 */
public class ManagerClient implements Runnable{

	/**
	 * Every result of the protocol reaches the app only through sendMessage on this handler, so it
	 * must be set before run() starts.
	 */
	public ManageClientMessageHandler m_eventHandler;

	private String parent_id, myip_id, password;
	/**
	 * service_type and premium_multi decide both the login type sent in run() and which record
	 * layout tcp_recv_process uses for IP lists, so the two choices always agree.
	 */
	private String service_type, dynamic_product, dynamic_product_name;
	private String server, tunnel_ip;
	private boolean premium_multi;
	/**
	 * Raw list of sub id strings, sent back only when the server asks with SOCK_RECV_GET_SUBID;
	 * each string must encode to at most 256 MS949 bytes.
	 */
	private ArrayList sub_id_list;
	/**
	 * Both are null until run() opens them.
	 */
	private Selector selector;
	private SocketChannel client_sock_channel;
	/**
	 * Static and public, so a change affects every client that connects afterwards.
	 */
	public static int manager_port = 10010;
	private static int MAX_THREAD_POOL = 5;
	/**
	 * Exclusive upper bound on a received length prefix; a prefix at or above it skips reading the
	 * packet.
	 */
	public static long MAX_PACKET_LEN = 5192000;

	/**
	 * Packet type codes, written as the first int of every PacketHeader and compared with the type
	 * int of each received packet; SEND codes go out and RECV codes come in.
	 */
	public final static int SOCK_SEND_LOGIN = 1; 
	public final static int SOCK_SEND_GET_USE_INFO = 2;
	public final static int SOCK_SEND_USE_IP = 3;
	public final static int SOCK_SEND_USE_INFO_RELOAD = 4;
	public final static int SOCK_SEND_CHECK_IP = 5;
	public final static int SOCK_SEND_UNCHECK_IP = 6;
	public final static int SOCK_RECV_LOGIN_OK = 7;
	public final static int SOCK_RECV_LOGIN_FAIL = 8;
	public final static int SOCK_RECV_DYNAMIC_EXPIRE = 9;
	public final static int SOCK_RECV_IP_LIST_INIT = 10;
	public final static int SOCK_RECV_IP_LIST_RELOAD = 11;
	public final static int SOCK_RECV_IP_APPLY_SUCCESS = 12;
	public final static int SOCK_RECV_IP_APPLY_FAIL = 13;
	public final static int SOCK_RECV_IP_ANOTHER_USE = 14;
	public final static int SOCK_RECV_DISABLE_IP = 15;
	public final static int SOCK_RECV_ENABLE_IP = 16;
	public final static int SOCK_RECV_OTHER_CHECK = 17;
	public final static int SOCK_RECV_OTHER_UNCHECK = 18;
	public final static int SOCK_RECV_CHANGED_MULTI = 19;
	public final static int SOCK_RECV_CLIENT_FULL = 20;
	public final static int SOCK_RECV_DYNAMIC_CLOSE = 21;
	public final static int SOCK_RECV_DISCONNECT = 22;
	public final static int SOCK_RECV_DYNAMIC_FAIL = 23;
	public final static int SOCK_SEND_NOTIFY_IP_LIST = 24;
	public final static int SOCK_RECV_NOTIFY_IP_LIST = 25;
	public final static int SOCK_SEND_SET_NOTIFY_IP = 26;
	public final static int SOCK_SEND_MEMO_LIST = 27;
	public final static int SOCK_RECV_MEMO_LIST = 28;
	public final static int SOCK_SEND_SET_MEMO = 29;
	public final static int SOCK_SEND_DYNAMIC_RELOAD = 30;
	public final static int SOCK_RECV_DYNAMIC_RELOAD = 31;
	public final static int SOCK_SEND_SET_SUBID = 100;
	public final static int SOCK_RECV_GET_SUBID = 101;

	private static ByteBuffer lenBuffer = ByteBuffer.allocate(4);
	private static ByteBuffer sockBuffer = ByteBuffer.allocate(1024);

	/**
	 * Only stores the arguments and does no I/O; ip is the server host used in run(), and tunnel
	 * is the tunnel address that run() converts with Util.ip2long for the login record.
	 */
	public ManagerClient(ManageClientMessageHandler event_handler, 
			String p_id, String m_id, String pass, String st, String dp, String dp_n, 
			String ip, String tunnel, boolean pm, ArrayList sil) {
		m_eventHandler = event_handler;
		parent_id = p_id;
		myip_id = m_id;
		password = pass;
		service_type = st;
		server = ip;
		dynamic_product = dp;
		dynamic_product_name = dp_n;
		tunnel_ip = tunnel;
		premium_multi = pm;
		sub_id_list = sil;
	}

	/**
	 * Frames one packet as a 4-byte total length followed by the header and the optional body;
	 * body_len must equal the header size plus the body size, or the copy no longer fits the
	 * buffer. Example: a login is 8 + 812 = 820, so 824 is written as the prefix and 824 bytes are
	 * sent.
	 */
	public int tcp_send(int body_len, ByteBuffer packet_header, ByteBuffer packet_body) {
		try {
			// the length prefix counts itself
			int total_len = body_len + 4;
			ByteBuffer buffer = ByteBuffer.allocateDirect(total_len);
			// Only the length prefix is ordered here; header and body bytes are copied as they
			// are, in the order their own builders set.
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.clear();
			buffer.putInt(total_len);
			// The builders leave their buffers positioned at the end after the puts, and capacity
			// equals content, so rewinding exposes the whole record for copying.
			packet_header.rewind();
			buffer.put(packet_header);
			if (packet_body != null) {
				packet_body.rewind();
				buffer.put(packet_body);
			}
			buffer.rewind();
			// A non-blocking write may take only part of the buffer, or nothing, so the loop
			// retries until every byte has gone out.
			while(buffer.hasRemaining()) {
				if (client_sock_channel.write(buffer) < 0) {
					return -1;
				}
			}
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Reads exactly one packet: length, type, count, then body, and dispatches it by type. It
	 * returns -1 on end of stream or a read error; an in-range prefix gives the prefix minus 4,
	 * and an out-of-range prefix is returned unchanged. run() closes the connection on any result
	 * of 0 or less.
	 */
	public int tcp_recv_process() {
		long packet_len = 0;
		try {
			byte[] bytes = new byte[4];
			ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
			byteBuffer.clear();
			// The channel is non-blocking, so read can return 0; each loop like this keeps reading
			// until its buffer is full, and the call returns only with whole fields or at end of
			// stream.
			while(byteBuffer.hasRemaining()) {
				if (client_sock_channel.read(byteBuffer) < 0) {
					return -1;
				}
			}
			// The prefix counts its own 4 bytes, which are removed below before the body size is
			// worked out.
			packet_len = Util.to_int(bytes, 0, 4);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		// packet: length(4) + type(4) + count(4) + body
		if (packet_len >= 4 && packet_len < MAX_PACKET_LEN) {
			packet_len -= 4;
			try {
				byte[] bytes = new byte[4];
				ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
				byteBuffer.clear();
				while(byteBuffer.hasRemaining()) {
					if (client_sock_channel.read(byteBuffer) < 0) {
						return -1;
					}
				}
				long msg_type = Util.to_int(bytes, 0, 4);

				bytes = new byte[4];
				byteBuffer = ByteBuffer.wrap(bytes);
				byteBuffer.clear();
				while(byteBuffer.hasRemaining()) {
					if (client_sock_channel.read(byteBuffer) < 0) {
						return -1;
					}
				}
				long num = Util.to_int(bytes, 0, 4);

				// The 8 bytes of type and count are taken off as well. Example: a prefix of 284
				// leaves 280, then a 272-byte body, which is exactly one StaticIpList entry.
				int body_len = (int)(packet_len - 8);
				byte[] bytes_body = null;
				// The whole body is read before the switch, so a type with no case still consumes
				// its bytes and the next read starts on a packet boundary.
				if (body_len > 0) {
					bytes_body = new byte[body_len];
					ByteBuffer byteBuffer2 = ByteBuffer.wrap(bytes_body);
					byteBuffer2.clear();
					while(byteBuffer2.hasRemaining()) {
						if (client_sock_channel.read(byteBuffer2) < 0) {
							return -1;
						}
					}
				}

				// Any type without a case falls to default and is dropped after being fully read.
				switch ((int)(msg_type)) {
				// Reports the local address as "ip:port", then asks for the usage info at once. That
				// request is what makes the server send the IP list.
				case SOCK_RECV_LOGIN_OK:
					String ipAndPort = client_sock_channel.socket().getLocalAddress().toString().replaceAll("/", "")
							+ ":" + client_sock_channel.socket().getLocalPort();
					Message message1 = Message.obtain();
					message1.what = ManageClientMessageHandler.MANAGE_LOGIN_OK;
					message1.obj = ipAndPort;
					m_eventHandler.sendMessage(message1);

					// Header only, with count 0 and no body, so 12 bytes are sent in all.
					PacketHeader ph = new PacketHeader(SOCK_SEND_GET_USE_INFO, 0);
					tcp_send(ph.getSize(), ph.getByteBuffer(), null);
					break;
				// The handler is sent back to login with a fixed text; the connection itself stays
				// open.
				case SOCK_RECV_LOGIN_FAIL:
					Message message4 = Message.obtain();
					message4.what = ManageClientMessageHandler.MANAGE_GO_LOGIN;
					message4.obj = "세션관리 서버에 로그인하지 못했습니다.";
					m_eventHandler.sendMessage(message4);
					break;
				case SOCK_RECV_IP_LIST_INIT:
					ArrayList<HashMap<String, Object>> ipAndPortList  = new ArrayList<HashMap<String, Object>>();
					if (body_len > 0) {
						// The layout is chosen as in run(): dynamic services use 68-byte entries,
						// premium with multi uses 524, and every other case uses 272. Each entry
						// becomes a map with the keys put below.
						if (service_type.equalsIgnoreCase("dynamic") || 
								service_type.equalsIgnoreCase("dynamic_tongsinsa")) {
							// Stops after num entries, or when the next entry would start at or
							// past the body end. Example: num 3 with a 136-byte dynamic body gives
							// 2 entries. A trailing partial entry is filled out with zeros by
							// copyOfRange.
							for (int i = 0; i < num && i * DynamicIpList.size < body_len; i++) {
								byte[] ip_list = Arrays.copyOfRange(bytes_body, i * DynamicIpList.size, (i * DynamicIpList.size) + DynamicIpList.size);
								DynamicIpList dynamicIpList = new DynamicIpList(ip_list);
								HashMap<String, Object> ipList2  = new HashMap<String, Object>();
								ipList2.put("host", dynamicIpList.getHost());
								ipList2.put("pr_key", dynamicIpList.getPr_key());
								ipList2.put("ip", dynamicIpList.getIp());
								ipAndPortList.add(ipList2);
							}
						} else {
							if (service_type.equalsIgnoreCase("premium") && premium_multi) {
								for (int i = 0; i < num && i * PremiumMultiIpList.size < body_len; i++) {
									byte[] ip_list = Arrays.copyOfRange(bytes_body, i * PremiumMultiIpList.size, (i * PremiumMultiIpList.size) + PremiumMultiIpList.size);
									PremiumMultiIpList premiumMultiList = new PremiumMultiIpList(ip_list);
									HashMap<String, Object> ipList2  = new HashMap<String, Object>();
									ipList2.put("ip", premiumMultiList.getIp());
									ipList2.put("sub_id", premiumMultiList.getSub_id());
									ipList2.put("status", premiumMultiList.getStatus());
									ipList2.put("remain_day", premiumMultiList.getRemain_day());
									ipList2.put("computer", premiumMultiList.getComputer());
									ipAndPortList.add(ipList2);
								}
							} else {
								for (int i = 0; i < num && i * StaticIpList.size < body_len; i++) {
									byte[] ip_list = Arrays.copyOfRange(bytes_body, i * StaticIpList.size, (i * StaticIpList.size) + StaticIpList.size);
									StaticIpList staticIpList = new StaticIpList(ip_list);
									HashMap<String, Object> ipList2  = new HashMap<String, Object>();
									ipList2.put("ip", staticIpList.getIp());
									ipList2.put("idnum", staticIpList.getIdnum());
									ipList2.put("status", staticIpList.getStatus());
									ipList2.put("remain_day", staticIpList.getRemain_day());
									ipList2.put("computer", staticIpList.getComputer());
									ipAndPortList.add(ipList2);
								}
							}
						}
					}
					// The list is sent even when the body is empty, so the handler receives an
					// empty list rather than nothing.
					Message message = Message.obtain();
					message.what = ManageClientMessageHandler.MANAGE_IP_LIST_READ_COMPLETE;
					message.obj = ipAndPortList;
					m_eventHandler.sendMessage(message);
					break;
				// A reload is parsed exactly like the initial list and posted with the same
				// message, so the handler cannot tell the two apart.
				case SOCK_RECV_IP_LIST_RELOAD:
					ArrayList<HashMap<String, Object>> ipAndPortList3  = new ArrayList<HashMap<String, Object>>();
					if (body_len > 0) {
						if (service_type.equalsIgnoreCase("dynamic") || 
								service_type.equalsIgnoreCase("dynamic_tongsinsa")) {
							for (int i = 0; i < num && i * DynamicIpList.size < body_len; i++) {
								byte[] ip_list = Arrays.copyOfRange(bytes_body, i * DynamicIpList.size, (i * DynamicIpList.size) + DynamicIpList.size);
								DynamicIpList dynamicIpList = new DynamicIpList(ip_list);
								HashMap<String, Object> ipList2  = new HashMap<String, Object>();
								ipList2.put("host", dynamicIpList.getHost());
								ipList2.put("pr_key", dynamicIpList.getPr_key());
								ipList2.put("ip", dynamicIpList.getIp());
								ipAndPortList3.add(ipList2);
							}
						} else {
							if (service_type.equalsIgnoreCase("premium") && premium_multi) {
								for (int i = 0; i < num && i * PremiumMultiIpList.size < body_len; i++) {
									byte[] ip_list = Arrays.copyOfRange(bytes_body, i * PremiumMultiIpList.size, (i * PremiumMultiIpList.size) + PremiumMultiIpList.size);
									PremiumMultiIpList premiumMultiList = new PremiumMultiIpList(ip_list);
									HashMap<String, Object> ipList2  = new HashMap<String, Object>();
									ipList2.put("ip", premiumMultiList.getIp());
									ipList2.put("sub_id", premiumMultiList.getSub_id());
									ipList2.put("status", premiumMultiList.getStatus());
									ipList2.put("remain_day", premiumMultiList.getRemain_day());
									ipList2.put("computer", premiumMultiList.getComputer());
									ipAndPortList3.add(ipList2);
								}
							} else {
								for (int i = 0; i < num && i * StaticIpList.size < body_len; i++) {
									byte[] ip_list = Arrays.copyOfRange(bytes_body, i * StaticIpList.size, (i * StaticIpList.size) + StaticIpList.size);
									StaticIpList staticIpList = new StaticIpList(ip_list);
									HashMap<String, Object> ipList2  = new HashMap<String, Object>();
									ipList2.put("ip", staticIpList.getIp());
									ipList2.put("idnum", staticIpList.getIdnum());
									ipList2.put("status", staticIpList.getStatus());
									ipList2.put("remain_day", staticIpList.getRemain_day());
									ipList2.put("computer", staticIpList.getComputer());
									ipAndPortList3.add(ipList2);
								}
							}
						}
					}
					Message message3 = Message.obtain();
					message3.what = ManageClientMessageHandler.MANAGE_IP_LIST_READ_COMPLETE;
					message3.obj = ipAndPortList3;
					m_eventHandler.sendMessage(message3);
					break;
				case SOCK_RECV_DYNAMIC_EXPIRE:
					if (body_len > 0) {
						// The first 4 bytes of the body are read as an int and passed on as a Long.
						byte[] time = Arrays.copyOfRange(bytes_body, 0, 0 + 4);
						long current_time = Util.to_int(time, 0, 4);
						Message message2 = Message.obtain();
						message2.what = ManageClientMessageHandler.MANAGE_SET_DYNAMIC_EXPIRE;
						message2.obj = current_time;
						m_eventHandler.sendMessage(message2);
					}
					break;
				case SOCK_RECV_IP_APPLY_SUCCESS:
					if (body_len > 0) {
						// The body starts with a 4-byte address number, converted to dotted form
						// for the handler.
						String ip_recv_changed = Util.long2ip(Util.to_number(bytes_body, 0, 4));
						Message message6 = Message.obtain();
						message6.what = ManageClientMessageHandler.MANAGE_IP_APPLY_SUCCESS;
						message6.obj = ip_recv_changed;
						m_eventHandler.sendMessage(message6);
						VpnStatus.logWarning(ip_recv_changed + "로 아이피 변경");
					}
					break;
				case SOCK_RECV_IP_APPLY_FAIL:
					// Posts a text message for the user and also logs the failure.
					Message message7 = Message.obtain();
					message7.what = ManageClientMessageHandler.MANAGE_VIEW_MESSAGE;
					message7.obj = "아이피 변경에 실패하였습니다.";
					m_eventHandler.sendMessage(message7);
					VpnStatus.logWarning("아이피 변경 실패");
					break;
				case SOCK_RECV_IP_ANOTHER_USE:
					// At least 8 bytes are needed for the address and name length; AnotherUse
					// bounds the name to whatever follows them.
					if (body_len >= 8) {
						AnotherUse anotherUse = new AnotherUse(bytes_body);
						HashMap<String, Object> ip_recv_another = new HashMap<String, Object>();
						ip_recv_another.put("ip", Util.long2ip(anotherUse.getIp()));
						ip_recv_another.put("computer", anotherUse.getComputer());
						Message message5 = Message.obtain();
						message5.what = ManageClientMessageHandler.MANAGE_IP_ANOTHER_USE;
						message5.obj = ip_recv_another;
						m_eventHandler.sendMessage(message5);
						VpnStatus.logWarning(Util.long2ip(anotherUse.getIp()) + "는 " + anotherUse.getComputer() + "가 사용중");
					}
					break;
				case SOCK_RECV_DISABLE_IP:
					// Uses the same body layout as SOCK_RECV_IP_ANOTHER_USE, but is posted as
					// MANAGE_DISABLE_IP.
					if (body_len >= 8) {
						AnotherUse anotherUse = new AnotherUse(bytes_body);
						HashMap<String, Object> ip_recv_another = new HashMap<String, Object>();
						ip_recv_another.put("ip", Util.long2ip(anotherUse.getIp()));
						ip_recv_another.put("computer", anotherUse.getComputer());
						Message message5 = Message.obtain();
						message5.what = ManageClientMessageHandler.MANAGE_DISABLE_IP;
						message5.obj = ip_recv_another;
						m_eventHandler.sendMessage(message5);
					}
					break;
				// The body's first 4 bytes are an address number, posted in dotted form.
				case SOCK_RECV_ENABLE_IP:
					if (body_len > 0) {
						long enable_ip_num = Util.to_number(bytes_body, 0, 4);
						Message message8 = Message.obtain();
						message8.what = ManageClientMessageHandler.MANAGE_ENABLE_IP;
						message8.obj = Util.long2ip(enable_ip_num);
						m_eventHandler.sendMessage(message8);
					}
					break;
				case SOCK_RECV_DYNAMIC_CLOSE:
					// The text includes the product name that was given to the constructor.
					Message message10 = Message.obtain();
					message10.what = ManageClientMessageHandler.MANAGE_GO_LOGIN;
					message10.obj = dynamic_product_name+"  상품은 만료되었습니다.";
					m_eventHandler.sendMessage(message10);
					break;
				case SOCK_RECV_DYNAMIC_RELOAD:
					// Always parsed as DynamicIpList entries, whatever service_type is, and posted
					// under the same message as the other lists.
					ArrayList<HashMap<String, Object>> ipAndPortList4  = new ArrayList<HashMap<String, Object>>();
					if (body_len > 0) {
						for (int i = 0; i < num && i * DynamicIpList.size < body_len; i++) {
							byte[] ip_list = Arrays.copyOfRange(bytes_body, i * DynamicIpList.size, (i * DynamicIpList.size) + DynamicIpList.size);
							DynamicIpList dynamicIpList = new DynamicIpList(ip_list);
							HashMap<String, Object> ipList2  = new HashMap<String, Object>();
							ipList2.put("host", dynamicIpList.getHost());
							ipList2.put("pr_key", dynamicIpList.getPr_key());
							ipList2.put("ip", dynamicIpList.getIp());
							ipAndPortList4.add(ipList2);
						}
					}
					Message message11 = Message.obtain();
					message11.what = ManageClientMessageHandler.MANAGE_IP_LIST_READ_COMPLETE;
					message11.obj = ipAndPortList4;
					m_eventHandler.sendMessage(message11);
					break;
				case SOCK_RECV_DISCONNECT:
					// A body is required for the message; a packet of this type with no body is
					// read and ignored, and the connection is not closed here.
					if (body_len > 0) {
						Message message8 = Message.obtain();
						message8.what = ManageClientMessageHandler.MANAGE_GO_LOGIN;
						message8.obj = "서버에서 연결을 끊었습니다.";
						m_eventHandler.sendMessage(message8);
					}
					break;
				case SOCK_RECV_DYNAMIC_FAIL:
					Message message9 = Message.obtain();
					message9.what = ManageClientMessageHandler.MANAGE_GO_LOGIN;
					message9.obj = "다른 곳에서 로그인되어 있습니다.";
					m_eventHandler.sendMessage(message9);

					break;
				case SOCK_RECV_GET_SUBID:
					// The header count is the number of ids, and the body holds 256 bytes per id.
					// Example: 2 ids give 8 + 512 = 520, plus the 4-byte prefix, so 524 bytes are
					// sent.
					PacketHeader ph_ = new PacketHeader(SOCK_SEND_SET_SUBID, sub_id_list.size());
					SubIdListBody subIdListBody = new SubIdListBody(sub_id_list);
					tcp_send(ph_.getSize()+subIdListBody.getSize(), ph_.getByteBuffer(), subIdListBody.getByteBuffer());
					break;
				default:
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		// For a valid packet this is its size without the prefix, which is positive whenever the
		// packet had content beyond its type and count.
		return (int) packet_len;
	}
	/**
	 * Sends SOCK_SEND_USE_IP with count 1 and the address number truncated to a little-endian int,
	 * 16 bytes in all. It needs run() to have opened the channel first.
	 */
	public void requestUseIp(long ip) {
		int packet_type = SOCK_SEND_USE_IP;
		int packet_num = 1;
		PacketHeader ph = new PacketHeader(packet_type, packet_num);
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.clear();
		byteBuffer.putInt((int)ip);
		byteBuffer.rewind();
		try {
			tcp_send(ph.getSize()+4, ph.getByteBuffer(), byteBuffer);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Connects without blocking, waits for the connection through the selector, then sends the
	 * login and switches to reading packets until the server ends the stream or the thread is
	 * interrupted. It closes everything in finally and may ask the handler to reconnect.
	 */
	@Override
	public void run() {
		boolean is_login = false;
		boolean is_connect = false;
		try {
			selector = Selector.open();
			client_sock_channel = SocketChannel.open();
			// With non-blocking mode, connect returns at once, and completion is reported as an
			// OP_CONNECT readiness event.
			client_sock_channel.configureBlocking(false);
			InetSocketAddress socketAddress = new InetSocketAddress(server, manager_port);
			client_sock_channel.connect(socketAddress);
			client_sock_channel.register(selector, SelectionKey.OP_CONNECT);
			// The loop ends on interruption, or once a receive result of 0 or less sets
			// is_connect; an interruption after connecting also leaves is_connect false, so no
			// reconnect message is posted.
			while(!Thread.currentThread().isInterrupted() && !is_connect) {
				selector.select();
				for(Iterator<SelectionKey> i = selector.selectedKeys().iterator(); i.hasNext();) {
					SelectionKey key = i.next();
					// Selected keys must be removed by hand, or the same key would be handled
					// again after the next select.
					i.remove();
					if (key.isValid() && key.isConnectable()) {
						// false means the connection is still pending; a refused connection
						// throws, and finally then posts a reconnect because is_login is still
						// false.
						if (client_sock_channel.finishConnect() == false) {
							continue;
						}
						is_login = true;

						// Registering again with the same selector replaces the interest set, so
						// from here only reads are reported.
						client_sock_channel.register(selector, SelectionKey.OP_READ);
						PacketHeader ph = new PacketHeader(SOCK_SEND_LOGIN, 1);
						String product_code = "";
						// login type: 0 static, 1 dynamic, 3 premium multi
						int service_loop = 0;
						// These are the same service tests that pick the list layout in
						// tcp_recv_process.
						if (service_type.equalsIgnoreCase("dynamic") || 
								service_type.equalsIgnoreCase("dynamic_tongsinsa")) {
							product_code = dynamic_product; 
							service_loop = 1;
						} else {
							if (service_type.equalsIgnoreCase("premium") && premium_multi)
								service_loop = 3;
						}
						String model = "android";
						if (Build.MODEL != null && !Build.MODEL.isEmpty()) {
							model = Build.MODEL;
						}
						// The tunnel address goes in as a numeric int, and is_pptp is always 0
						// from this call.
						LoginInfo loginInfo = new LoginInfo(parent_id, myip_id, (int)Util.ip2long(tunnel_ip), 
								model, 0, service_loop, product_code);
						tcp_send(ph.getSize()+loginInfo.getSize(), ph.getByteBuffer(), loginInfo.getByteBuffer());
					} else if (key.isValid() && key.isReadable()) {
						// break leaves only the key loop; the while test then sees is_connect and
						// stops.
						if (tcp_recv_process() <= 0) {
							client_sock_channel.socket().close();
							client_sock_channel.close();
							is_connect = true;
							break;	
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit path, so the socket is closed once more even after the close in
			// the loop.
			if (client_sock_channel != null) {
				try {
					client_sock_channel.socket().close();
					client_sock_channel.close();
					// MANAGE_NEED_RECONNECT is posted when the server side ended the connection, or
					// when no connection was ever made. It is not posted when an IOException ends
					// the loop after login began.
					if (is_connect || !is_login) {
						Message message = Message.obtain();
						message.what = ManageClientMessageHandler.MANAGE_NEED_RECONNECT;
						m_eventHandler.sendMessage(message);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (selector != null) {
				try {
					selector.close();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
		}
	}
	/**
	 * 68-byte record: host in bytes 0–31, pr_key in 32–63, and the address number in 64–67.
	 */
	public static class DynamicIpList {
		public final static int size = 68;
		private String host, pr_key;
		private long ip;
		public DynamicIpList(byte[] byteBuffer) {
			int offset = 0, len = 32;
			// (len + 0) * 0 and * 1 give offsets 0 and 32.
			host = Util.to_string(byteBuffer, offset + ((len + 0) * 0), len, "MS949");
			pr_key = Util.to_string(byteBuffer, offset + ((len + 0) * 1), len, "MS949");
			offset += 64;
			ip = Util.to_number(byteBuffer, offset, 4);
		}
		public String getHost() {return host;}
		public String getPr_key() {return pr_key;}
		public long getIp() {return ip;}
	}
	/**
	 * 272-byte record: address, idnum, status and remain_day as four 4-byte values, then a
	 * 256-byte computer name from byte 16.
	 */
	public static class StaticIpList {
		public final static int size = 272;
		private long ip, idnum, status, remain_day;
		private String computer;
		public StaticIpList(byte[] byteBuffer) {
			int offset = 0;
			ip = Util.to_number(byteBuffer, offset + (4 * 0), 4);
			idnum = Util.to_int(byteBuffer, offset + (4 * 1), 4);
			status = Util.to_int(byteBuffer, offset + (4 * 2), 4);
			remain_day = Util.to_int(byteBuffer, offset + (4 * 3), 4);
			offset += 16;		
			computer = Util.to_string(byteBuffer,  offset, 256, "MS949");
		}
		public long getIp() {return ip;}
		public long getIdnum() {return idnum;}
		public long getStatus() {return status;}
		public long getRemain_day() {return remain_day;}
		public String getComputer() {return computer;}
	}
	/**
	 * 524-byte record: address (4 bytes), sub id (256), status and remain_day (8 together), and a
	 * 256-byte computer name from byte 268.
	 */
	public static class PremiumMultiIpList {
		public final static int size = 524;
		private long ip, status, remain_day;
		private String computer, sub_id;
		public PremiumMultiIpList(byte[] byteBuffer) {
			int offset = 0;
			ip = Util.to_number(byteBuffer, offset + (4 * 0), 4);
			offset += 4;
			sub_id = Util.to_string(byteBuffer,  offset, 256, "MS949");
			offset += 256;
			status = Util.to_int(byteBuffer, offset + (4 * 0), 4);
			remain_day = Util.to_int(byteBuffer, offset + (4 * 1), 4);
			offset += 8;
			computer = Util.to_string(byteBuffer,  offset, 256, "MS949");
		}
		public long getIp() {return ip;}
		public String getSub_id() {return sub_id;}
		public long getStatus() {return status;}
		public long getRemain_day() {return remain_day;}
		public String getComputer() {return computer;}
	}
	/**
	 * Variable-length record: address (4 bytes), name length (4 bytes), then the name from byte 8.
	 */
	public static class AnotherUse {
		private long ip;
		private String computer;
		public AnotherUse(byte[] byteBuffer) {
			int offset = 0;
			ip = Util.to_number(byteBuffer, offset + (4 * 0), 4);
			long computer_len = Util.to_int(byteBuffer, offset + (4 * 1), 4);
			offset += 8;
			// The length is clamped to the bytes actually present. Example: a 20-byte body
			// declaring 50 reads 12 bytes, and so does a negative length.
			if (computer_len < 0 || computer_len > byteBuffer.length - offset) {
				computer_len = Math.max(0, byteBuffer.length - offset);
			}
			computer = Util.to_string(byteBuffer,  offset, (int)computer_len, "MS949");
		}
		public long getIp() {return ip;}
		public String getComputer() {return computer;}
	}
	/**
	 * 8-byte header: the type, then the count, both little-endian ints.
	 */
	public static class PacketHeader {
		private int header;
		private int count;
		private int total_length = 8;
		public PacketHeader(int type, int num) {
			header = type;
			count = num;
		}
		public int getSize() {return total_length;}
		/**
		 * The buffer is returned with its position at the end; tcp_send rewinds it before copying.
		 */
		public ByteBuffer getByteBuffer() throws UnsupportedEncodingException {
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(total_length);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(header);
			byteBuffer.putInt(count);
			return byteBuffer;
		}
	}
	/**
	 * Lays out each sub id in its own 256-byte zero-padded slot, in list order.
	 */
	public static class SubIdListBody {
		private ArrayList<String> sub_id_list = new ArrayList<String>();
		public SubIdListBody(ArrayList<String> arrayList) {
			sub_id_list = arrayList;
		}
		public int getSize() {
			return sub_id_list.size()*256;
		}
		public ByteBuffer getByteBuffer() throws UnsupportedEncodingException {
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(sub_id_list.size() * 256);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.clear();

			for (int i=0; i < sub_id_list.size(); i++) {
				byteBuffer.put(sub_id_list.get(i).getBytes("MS949"));
				// The zero fill makes up the 256 bytes; an id that encodes to more than 256 bytes
				// makes this array size negative and throws.
				byteBuffer.put(new byte[256 - sub_id_list.get(i).getBytes("MS949").length]);
			}
			return byteBuffer;
		}
	}
	/**
	 * 812-byte login record: parent_id, id (256 each), tunnel address (4), computer (256), is_pptp
	 * and is_dynamic (4 each), and dynamic_product (32).
	 */
	public static class LoginInfo {
		private String computer = "";
		private int is_pptp = 0;
		private int is_dynamic = 0;
		private String dynamic_product = "";
		private int total_length = 812;
		private String parent_id, id;
		private int tunnel_ip;
		public LoginInfo(String p_id, String m_id, int tunnel, String model, int pptp, int dynamic, String product) {
			parent_id = p_id;
			id = m_id;
			tunnel_ip = tunnel;
			// Repeats the fallback in run(), so an empty model is still sent as "android".
			computer = (model == null || model.isEmpty()) ? "android" : model;
			is_pptp = pptp;
			is_dynamic = dynamic;
			dynamic_product = product;
		}
		public int getSize() {return total_length;}
		// fixed-size fields, strings zero-padded
		public ByteBuffer getByteBuffer() throws UnsupportedEncodingException {
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(total_length);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.clear();
			// parent_id, id and computer must each encode to at most 256 MS949 bytes, or the
			// padding size below goes negative.
			byteBuffer.put(parent_id.getBytes("MS949"));
			byteBuffer.put(new byte[256 - parent_id.getBytes("MS949").length]);
			byteBuffer.put(id.getBytes("MS949"));
			byteBuffer.put(new byte[256 - id.getBytes("MS949").length]);
			byteBuffer.putInt(tunnel_ip);
			byteBuffer.put(computer.getBytes("MS949"));
			byteBuffer.put(new byte[256 - computer.getBytes("MS949").length]);
			byteBuffer.putInt(is_pptp);
			byteBuffer.putInt(is_dynamic);
			byteBuffer.put(dynamic_product.getBytes("MS949"));
			// The product code gets only a 32-byte slot, so it must encode to 32 bytes or fewer.
			byteBuffer.put(new byte[32 - dynamic_product.getBytes("MS949").length]);
			return byteBuffer;
		}
	}
}
