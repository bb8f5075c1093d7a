/*
 * Abstract base for a device driver that keeps a pool of TSocket connections and frames each
 * request as length prefix, header, payload and tail, then reads back a reply whose length comes
 * from its own prefix. initalize checks the host, fills the pool, fetches the serial through
 * buffSwap and runs one heartbeat. When heartbeat is "yes" it also starts a daemon thread whose
 * run loop repeats heartBeat about once a second until finalize sets exiting. getSocket and
 * putSocket share the useCnt counter under its lock, so every socket taken must be handed back
 * exactly once. A separate HTTP path, configured by initSignService, posts a raw command string
 * through Execute; subclasses supply framing, serial and heartbeat parsing.
 */
package cn.torbenia.duty;

import cn.torbenia.IO.TSocket;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * Implements Runnable only so that run can serve as the body of the heartbeat monitor thread
 * started by startStatusCheck.
 */
public abstract class HsmDriver implements Runnable {
	public String serial = null;
	public String model = null;
	protected String host = null;
	protected int port;
	protected int connTimeout;
	protected int readTimeout;
	/**
	 * Pool size. A negative value passed to initalize switches on ifLockNum and is stored as its
	 * absolute value.
	 */
	protected int linkNum;
	protected String protocol;
	protected String cipherSuites;
	protected String clientKeyStore;
	protected ArrayList<String> clientTrustFile;
	
	/**
	 * Counts sockets handed out by getSocket and not yet returned by putSocket; it is also the
	 * lock guarding every change to q made by those methods.
	 */
	protected useCount useCnt;
	protected int hsmNO;
	public byte[] msgHead;
	public byte[] msgTail;
	public short msgHeadLength;
	public short msgTailLength;
	/**
	 * Number of bytes buffRead reads as the reply's length prefix before asking parseRspLength for
	 * the body size.
	 */
	protected short lengthHeadSize = 2;
	/**
	 * When true, getSocket waits for an idle pooled socket instead of opening a new one, so at
	 * most linkNum connections exist.
	 */
	private boolean ifLockNum = false;
	public short encodeType = 0;
	
	/**
	 * Built by packageHeartbeat; when null or empty, heartBeat marks the socket valid without
	 * sending anything.
	 */
	private byte[] heartbeatPackage;
	public Logger log;
	/**
	 * Set only by finalize; the monitor loop in run checks it before each heartbeat.
	 */
	private boolean exiting = false;
	protected String keyStorePWD;

	// 表格长度为 64 的BASE 64 转换表
	private final static char[] charTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	
	/**
	 * 客户端密钥库（含算法配置）
	 */
	private KeyManager[] keyManagers = null;
	/**
	 * 客户端信任列表
	 */
	private TrustManager[] trustManagers = null;
	/**
	 * Socket连接池
	 */
	protected Vector<TSocket> q = null;
	/**
	 * 接口状态
	 */
	private boolean status = true;
	/** 是否需要进行心跳检测 */

	private boolean ifHeart = true;
	
	//SignService
	private URL url = null;
	/**
	 * HTTP settings used only by Execute; they stay unset until initSignService is called.
	 */
	private String httpMethod;
	private String connectionType;
	private int timeoutConn;
	private int timeoutSo;
	private String charset;
	
	/**
	 * 子线程
	 */
	private Thread monitorThread = null;
	
	public interface Commands {
		byte[] getCmdCode();
		byte[] getRCmdCode();
		int checkResponse(byte[] buff) throws TAException;
		Bytes packageBuffer(byte[]... messages);
		Bytes packageBuffer(String cds, Object... params);
		String getCmdName();
	}
	public interface ErrorCodes{
		String toString();
		int getCode();
		String getDescribe();
	}
	
	/**
	 * A null log falls back to the shared Logger instance; len sets the length-prefix size read by
	 * buffRead.
	 */
	public HsmDriver(String model, Logger log, short len) {
		this.model = model;
		if (log != null) {
			this.log = log;
		} else {
			this.log = Logger.getInstance();
		}
		lengthHeadSize = len;
	}
	
	public HsmDriver(String model, Logger log) {
		this.model = model;
		if (log != null) {
			this.log = log;
		} else {
			this.log = Logger.getInstance();
		}
		lengthHeadSize = 2;
	}
	
	/**
	 * Worked cases: linkNum 4 opens four sockets with waiting disabled; linkNum -4 opens four and
	 * sets ifLockNum; linkNum 0 leaves q null, so no heartbeat runs and getSocket opens a fresh
	 * socket on each call. readTimeout is copied from connTimeout here. heartbeat must be
	 * non-null, since equalsIgnoreCase is called on it.
	 */
	public void initalize(String host, int port, String protocol,
			String cipherSuites, int connTimeout, int linkNum, String heartbeat) throws TAException {
		try {
			// The lookup only proves the name resolves; the address is discarded and the socket
			// layer resolves the host again.
			InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			throw new TAException(e, cn.torbenia.common.ErrorCodes.FRMERR_SOCKET_SERVERPORT, "Cannot find host [" + host + "].");
		}

		this.host = host;
		this.port = port;
		this.protocol = protocol;
		this.cipherSuites = cipherSuites;
		this.connTimeout = connTimeout;
		this.readTimeout = connTimeout;
		this.linkNum = linkNum;

		useCnt = new useCount();
		ifHeart = heartbeat.equalsIgnoreCase("yes");
		if(this.linkNum>0){
			ifLockNum = false;
			q = new Vector<TSocket>(this.linkNum);
		}else if(this.linkNum<0){
			this.linkNum = (-1)*this.linkNum;
			ifLockNum = true;
			q = new Vector<TSocket>(this.linkNum);
		}
		TSocket sock=null;
		try {
			while (q!=null && q.size() < this.linkNum) {
				sock= new TSocket(this.protocol, this.cipherSuites,
						this.host, this.port, this.connTimeout, this.readTimeout, keyManagers, trustManagers);
				q.addElement(sock);
			}
			// The serial request travels through buffSwap, so it takes one of the sockets just
			// pooled and returns it before the next step.
			setSerial();
			heartbeatPackage = packageHeartbeat();
			exiting = false;
		} catch (TAException e) {
			throw new TAException(e, cn.torbenia.common.ErrorCodes.FRMERR_SOCKET, "CreateSocket Failed");
		} finally {
			if (TSocket.pvd != null) {
				log.info("Using provider <%s>", TSocket.pvd.getInfo());
			}
			if (sock != null && sock.tlsSuite != null) {
				log.info("SSLSocketFactory suites count=<%d>", sock.tlsSuite.length);
				for (String s : sock.tlsSuite) {
					log.info(s);
				}
			}
			heartbeatPackage = packageHeartbeat();
			if(q!=null){
				heartBeat();
				if(ifHeart){
					startStatusCheck();
				}
			}
		}
	}

	// 接口初始化
	public void  initSignService(URL url,
            String httpMethod,
            String connectionType, 
            int timeoutConn, 
            int timeoutSo , 
            String charset){
		// Only configures the HTTP path used by Execute; it opens no connection and leaves the
		// socket pool untouched. A null charset becomes UTF-8.
		this.useCnt = new useCount();
		this.url = url;
		this.httpMethod = httpMethod;
		this.connectionType = connectionType;
		this.timeoutConn = timeoutConn;
        this.timeoutSo = timeoutSo;
        this.charset = charset;
        if(charset == null) {
        	this.charset = "UTF-8";
        }
     }	

	/**
	 * Unlike the other overload, this one takes a separate readTimeout and key and trust managers,
	 * and only logs an unresolvable host. A linkNum of 0 creates an empty pool, so the heartbeat
	 * still runs and getSocket opens sockets on demand.
	 */
	public void initalize(String host, int port, String protocol,
			String cipherSuites, int connTimeout, int readTimeout, int linkNum,
			KeyManager[] akm, TrustManager[] atm, String heartbeat)  throws TAException {
		this.host = host;
		this.port = port;
		this.protocol = protocol;
		this.cipherSuites = cipherSuites;
		this.connTimeout = connTimeout;
		this.readTimeout = readTimeout;
		this.linkNum = linkNum;
		this.keyManagers = akm;
		this.trustManagers = atm;
		
		try {
			InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			log.error(cn.torbenia.common.ErrorCodes.FRMERR_SOCKET_SERVERPORT, "Cannot find host [" + host+ "].", e);
		}
		ifHeart = heartbeat.equalsIgnoreCase("yes");
		useCnt = new useCount();
		if(this.linkNum>=0){
			ifLockNum = false;
			q = new Vector<TSocket>(this.linkNum);
		}else if(this.linkNum<0){
			this.linkNum = (-1)*this.linkNum;
			ifLockNum = true;
			q = new Vector<TSocket>(this.linkNum);
		}
		TSocket sock=null;
		try {
			while (q!=null && q.size() < this.linkNum) {
				sock= new TSocket(this.protocol, this.cipherSuites,
						this.host, this.port, this.connTimeout, this.readTimeout,
						keyManagers, trustManagers);
				q.addElement(sock);
			}
			setSerial();
			heartbeatPackage = packageHeartbeat();
			exiting = false;
		} catch (TAException e) {
			throw new TAException(e, cn.torbenia.common.ErrorCodes.FRMERR_SOCKET, "CreateSocket Failed");
		} finally {
			if (TSocket.pvd != null) {
				log.info("Using provider <%s>", TSocket.pvd.getInfo());
			}
			if (sock != null && sock.tlsSuite != null) {
				log.info("SSLSocketFactory suites count=<%d>", sock.tlsSuite.length);
				for (String s : sock.tlsSuite) {
					log.info(s);
				}
			}
			heartbeatPackage = packageHeartbeat();
			if(q!=null){
				heartBeat();
				if(ifHeart){
					startStatusCheck();
				}
			}
		}
	}

	/**
	 * A null head yields an empty array and length 0. The length check runs after msgHead is
	 * assigned, so a rejected head still replaces msgHead while msgHeadLength keeps its old value.
	 */
	public void setMsgHead(String head) throws TAException {
		if (head == null) {
			msgHead = new byte[0];
		} else {
			msgHead = head.getBytes();
		}
		int len = head == null ? 0 : head.length();
		if (len > 185) {
			throw new TAException(cn.torbenia.common.ErrorCodes.FRMERR_CONFIG_PARAMETER,
					"MsgHead [" + head + "] is much too long, MaxLength is 64.");
		}
		msgHeadLength = (short) len;
	}

	public void setMsgTail(String tail) throws TAException {
		if (tail == null) {
			msgTail = new byte[0];
		} else {
			msgTail = tail.getBytes();
		}
		int len = tail == null ? 0 : tail.length();
		if (len > 64) {
			throw new TAException(cn.torbenia.common.ErrorCodes.FRMERR_CONFIG_PARAMETER,
					"msgTail [" + tail + "] is much too long, MaxLength is 64.");
		}
		msgTailLength = (short) len;
	}

	/**
	 * 用随机字符填充指定长度的包头
	 */
	public void setMsgHead(int len) throws TAException {
		// Fills the header with len characters drawn at random from the 64-character table, for
		// example len 8 gives eight letters, digits, '+' or '/'. The array is allocated before the
		// size check.
		msgHead = new byte[len];
		Random random = new Random();
		if (len > 64) {
			throw new TAException(cn.torbenia.common.ErrorCodes.FRMERR_CONFIG_PARAMETER,
					"MsgHeadLength [" + len + "] is much too large, MaxLength is 64.");
		}
		for (int idx = 0; idx < len; idx++) {
			msgHead[idx] = (byte) charTable[Math.abs(random.nextInt()) % charTable.length];
		}
		msgHeadLength = (short) len;
	}

	/**
	 * 用随机字符填充指定长度的包尾
	 */
	public void setMsgTail(int len) throws TAException {
		msgTail = new byte[len];
		Random random = new Random();
		if (len > 64) {
			throw new TAException(cn.torbenia.common.ErrorCodes.FRMERR_CONFIG_PARAMETER,
					"msgTailLength [" + len + "] is much too large, MaxLength is 64.");
		}
		for (int idx = 0; idx < len; idx++) {
			msgTail[idx] = (byte) charTable[Math.abs(random.nextInt()) % charTable.length];
		}
		msgTailLength = (short) len;
	}

	/**
	 * Negative types are stored as 0; larger values are narrowed to short by the cast.
	 */
	public void setEncodeType(int type) {
		if (type < 0) {
			encodeType = 0;
		} else {
			encodeType = (short) type;
		}
	}
	
	/**
	 * Returns the prefix encoding the payload length bufl; getSendMsg puts it in front of the
	 * header.
	 */
	protected abstract byte[] calcLengthHead(int bufl);
	
	/**
	 * Sends the subclass's serial request through buffSwap. An empty or missing reply gives an
	 * empty serial; a null result from parseGetSerial keeps serial null and logs both buffers.
	 */
	protected void setSerial() throws TAException {
		byte[] b = packageGetSerial();
		byte[] rev = buffSwap(b);
		if (rev != null && rev.length != 0)
			serial = parseGetSerial(rev);
		else
			serial = new String();
		if (serial == null) {
			log.debug("Message %s", b);
			log.debug("Response %s", rev);
		}
	}

	protected abstract byte[] packageGetSerial();

	protected abstract String parseGetSerial(byte[] arr);
	
	/**
	 * Retries the lookup lazily when serial is still null; a failure is swallowed, so the result
	 * can still be null.
	 */
	public String getSerial() {
		if (serial == null) {
			try {
				setSerial();
			} catch (TAException e) {
			}
		}
		return serial;
	}
	
	public String getModel() {
		return model;
	}
	
	/**
	 * 心跳检测
	 * @return
	 */
	private boolean heartBeat(){
		repairSockets();
		TSocket sock = null;
		try {
			sock = getSocket(0);
		} catch (TAException e) {
		}
		if(ifLockNum && (sock==null)){
			status = repairSockets();
			return status;
		}
		if(sock!=null){
			if(heartbeatPackage!=null && heartbeatPackage.length!=0){
				if(!sock.getStatus()){
					putSocket(sock);
				}else{
					byte[] rsp = null;
					byte[] msg = packageSendMsg(heartbeatPackage);
					try {
						rsp = sock.bufferSwap(msg);
					} catch (TAException e) {
						log.warn(e, "socket <%s> swap failed, cmd<%s>", sock.toString(), msg);
						log.error(e, "socket <%s> swap failed, cmd<%s>", sock.toString(), msg);
						sock.setInvalid();
					}
					// Any parse failure is treated as no reply, so parseHeartbeat receives null
					// and decides the socket's state.
					try{
						if(rsp!=null) {
							rsp = parseRspMsg(rsp);
						}
					}catch(TAException e){
						rsp = null;
					}catch(NullPointerException e){
						rsp = null;
					}catch(ArrayIndexOutOfBoundsException e){
						rsp = null;
					}
					
					if(!parseHeartbeat(rsp)){
						sock.setInvalid();
						log.warn("socket <%s> is abnormal, response of heartbeat<%s>", sock.toString(), rsp);
						putSocket(sock);
					}else{
						sock.setValid();
						repairSockets();
					}
				}
			}else{
				sock.setValid();
			}
		}else{
			status = false;
			log.error("Getting connection for heartbeat Failed useCnt=<%d>.", useCnt.value());
			return status;
		}
		// A socket that failed was already passed to putSocket above and is no longer valid here,
		// so it is not returned a second time.
		status = sock.getStatus();
		if(status){
			putSocket(sock);
		}
		return status;
	}

	/**
	 * 打包心跳信息
	 * @return
	 */
	protected abstract byte[] packageHeartbeat() ;
	
	/**
	 * 解析心跳应答
	 * @return
	 */
	protected abstract boolean parseHeartbeat(byte[] buf) ;
	
	/**
	 * HSM请求报文打包（长度头 + 包头 + 数据 + 包尾）
	 * @param buf HSM请求包除去包头和包尾的数据
	 * @return 完整的请求报文
	 */
	protected byte[] getSendMsg(byte[] buf) {
		// Example: a 10-byte payload with a 2-byte prefix, a 4-byte header and no tail gives a
		// 16-byte frame laid out as prefix, header, then payload. A null payload returns null.
		if (buf == null)
			return null;
		
		int bufl = buf.length;
		byte[] lenHead = calcLengthHead(bufl);
		int length = lenHead.length + msgHeadLength + msgTailLength + bufl;
		byte[] send = new byte[length];
		int idx = 0;
		System.arraycopy(lenHead, 0, send, idx, lenHead.length);
		idx+=lenHead.length;
		System.arraycopy(msgHead, 0, send, idx, msgHeadLength);
		idx+=msgHeadLength; 
		System.arraycopy(buf, 0, send, idx, bufl);
		idx+=bufl;
		System.arraycopy(msgTail, 0, send, idx, msgTailLength);
		idx+=msgTailLength;
		return send;
	}

	protected abstract byte[] packageSendMsg(byte[] buf);
	protected abstract byte[] parseRspMsg(byte[] buf) throws TAException;
	protected abstract int parseRspLength(byte[] lenhead) throws TAException;
	
	private void buffWrite(TSocket sock, byte[] buf) throws IOException {
		OutputStream os = sock.getOutputStream();
		if (os == null)
			throw new IOException("Faild to get OutputStream.");
		os.write(buf);
		os.flush();
	}

	/**
	 * The stream may return fewer bytes than asked for, so the prefix is read in a loop until all
	 * lengthHeadSize bytes have arrived; -1 means the peer closed the stream.
	 */
	private byte[] buffRead(TSocket sock) throws IOException, TAException {
		InputStream is = sock.getInputStream();
		int hadRead = 0;
		byte[] lenHead = new byte[lengthHeadSize];
		int lenRead = 0;
		do {
			lenRead = is.read(lenHead, hadRead, lengthHeadSize - hadRead);
			if (lenRead < 0)
				throw new IOException("Connection closed by the HSM.");
			hadRead += lenRead;
		} while (hadRead < lengthHeadSize);

		// 根据长度头分配缓冲区，将其后的数据读出
		byte[] rsp = new byte[parseRspLength(lenHead) + lengthHeadSize];
		// 将长度头复制到结果中
		System.arraycopy(lenHead, 0, rsp, 0, lengthHeadSize);
		do {
			// hadRead is not reset, so the body is read starting at offset lengthHeadSize, right
			// after the copied prefix.
			lenRead = is.read(rsp, hadRead, rsp.length - hadRead);
			if (lenRead < 0) {
				throw new IOException("Connection closed by the HSM.");
			}
			hadRead += lenRead;
		} while (hadRead < rsp.length);
		return rsp;
	}
	
	/**
	 * Null or empty input returns null without touching the pool. In locked mode readTimeout
	 * bounds the wait for a socket. Each path after the socket is taken calls putSocket once; on
	 * failure the socket is first marked invalid, so putSocket may close it.
	 */
	public byte[] buffSwap(byte[] buf) throws TAException {
		if (buf == null || buf.length == 0)
			return null;
		byte[] msg = packageSendMsg(buf);
		TSocket sock =  getSocket(readTimeout);
		String info;
		
		try {
			buffWrite(sock, msg);
			byte[] bufRsp = parseRspMsg(buffRead(sock));
			putSocket(sock);
			return bufRsp;
		} catch (IOException e) {
			info = String.format("Failed by {%s}", sock.toString());
			sock.setInvalid();
			putSocket(sock);
			log.error(e, info);
			throw new TAException(e, cn.torbenia.common.ErrorCodes.FRMERR_SOCKET, info);
		} catch (TAException e) {
			info = String.format("BufferSwap Failed by [%s]", sock.toString());
			sock.setInvalid();
			putSocket(sock);
			log.error(e, info);
			throw new TAException(e, info);
		}
	}

	/**
	 * 发送原始指令流
	 * @param nativeCmd
	 * @return
	 * @throws TAException
	 */
	public String Execute(String nativeCmd) throws TAException {
		if (nativeCmd == null)
			return null;
		if(url==null){
			log.error("URL create Faild.");
			throw new TAException("URL create Faild.");
		}
        HttpURLConnection httpConn = null;
        // These system properties apply to the whole JVM, not just this connection; the
        // per-connection timeouts below are set as well.
        java.lang.System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(timeoutConn));
        java.lang.System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(timeoutSo));
        String reString = null;
        byte[] bytes = null;
        
        try {
        	bytes = nativeCmd.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
        	throw new TAException(e, cn.torbenia.common.ErrorCodes.FRMERR_FAILED, "Get cmd buffer Failed.");
        }

        try {
        	log.info("value of set RequestMethod Faild.<%s>", "POST");

            httpConn = (HttpURLConnection) url.openConnection();

            httpConn.setConnectTimeout(this.timeoutConn);
            httpConn.setReadTimeout(this.timeoutSo);
            httpConn.setRequestProperty("Version", " HTTP/1.1");
            httpConn.setRequestProperty("Connection", this.connectionType);
            httpConn.setRequestMethod(httpMethod);
            httpConn.setDoOutput(true);
            httpConn.setUseCaches(false);
            // Errors while opening or connecting are only printed; a connection left unusable then
            // fails when getOutputStream is called, which is reported as a TAException.
            httpConn.connect();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        OutputStream out = null;
        InputStream in = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        log.info("connection with signService <%s>", httpConn.getURL().toString());
        try {
        	out = httpConn.getOutputStream();
        	out.write(bytes);
        	out.flush();

            in = httpConn.getInputStream();
            int bytesRead = -1;
            byte[] data = new byte[1024];
            // Reads in 1 KB chunks until read returns -1 at end of stream.
            while ((bytesRead = in.read(data)) > 0) {
                baos.write(data, 0, bytesRead);
            }
            bytes = baos.toByteArray();
            baos.close();
            reString = new String(bytes, charset);
        } catch (IOException e) {
            log.error(e, "httpURLConnection getOutputStream Faild.");
            throw new TAException(e, cn.torbenia.common.ErrorCodes.FRMERR_SOCKET_CONNECT,
                    "httpURLConnection getOutputStream Faild.");
        }finally {
        	if (out != null) {
        		try {out.close(); } catch(IOException e){}
        	}
            if (in != null) {
                try { in.close(); } catch(IOException e){}
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
	    return reString;
	}
	
	/**
	 * Returns null when no socket can be had or the Session cannot be built. A session that is
	 * opened should be passed to closeSession so its socket is returned and useCnt goes down.
	 */
	public Session openSession() {
		TSocket sock = null;
		try {
			sock = getSocket(readTimeout);
		}catch (TAException e) {
		}
		if(sock==null){
			return null;
		}
		Session s;
		try {
			s = new Session(this, sock);
		} catch (IOException e) {
			return null;
		}
		return s;
	}

	/**
	 * Reflects the result of the most recent heartBeat run, not a fresh check.
	 */
	public boolean isHealthy() {
		return status;
	}
	/**
	 * 关闭环境实例
	 * @param s
	 */
	public void closeSession(Session s) {
		putSocket(s.socket);
		s.finalize();
	}

	@Override
	public void finalize() {
		exiting = true;
		TSocket sock=null;
		while(q!=null && q.size()!=0){
			try {
				sock = q.remove(0);
				sock.close();
			} catch(Exception e) {
			}
		}
		serial = null;
		model = null;
		host = null;
		port = 0;
		connTimeout = 0;
		readTimeout = 0;
		linkNum = 0;
		hsmNO = 0;
		msgHead =null;
		msgTail =null;
		msgHeadLength =0;
		msgTailLength =0;
		heartbeatPackage = null;
		
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}
	
	/**
	 * A daemon thread does not keep the JVM alive; its name carries hsmNO.
	 */
	private void startStatusCheck(){
		monitorThread = new Thread(this, ("monitorThread-" + hsmNO));
		monitorThread.setDaemon(true);
		monitorThread.start();
	}

	public void run() {
		try {
			// wait needs the monitor of the object it is called on, so the thread object is locked
			// and its timed wait serves as a one-second pause before the first heartbeat.
			synchronized (monitorThread) {
				monitorThread.wait(1000);
			}
		} catch (InterruptedException e) {
		}
		// exiting is set only by finalize, which ends this loop.
		while (!exiting) {
			heartBeat();
			// When idle sockets exist but the last heartbeat failed, the pause is skipped so the
			// next heartbeat runs at once; in every other case the loop waits about one second.
			if (!(q.size()>0 && !status))
				try {
					synchronized (monitorThread) {
						monitorThread.wait(1000);
					}
				} catch (InterruptedException e) {
				}
		}
		log.info("%s Existing...", monitorThread.getName());
	}
	
	/**
	 * A null socket is ignored without changing the counter. Example with linkNum 4: three idle
	 * and a count of 1, which includes this socket, gives 4, which is not above 4, so the socket
	 * is pooled.
	 */
	private void putSocket(TSocket sock) {
		if (sock == null)
			return;
		synchronized (this.useCnt) {
			// A socket returns to the pool only while idle plus in-use sockets stay within
			// linkNum; otherwise, or with no pool, it is closed. The counter is decremented in
			// every case, so each getSocket must be matched by one putSocket.
			if ((!sock.isOK()) || q == null || (q.size() + useCnt.cnt) > linkNum) {
				sock.close();
			} else {
				q.add(sock);
			}
			this.useCnt.selfSub();
		}
	}

	/**
	 * Locked mode removes from the head of the pool and treats the exception from an empty Vector
	 * as "none free". It sleeps min(timeout/3, 1000) ms between tries and throws once more than
	 * timeout ms have passed. For example, timeout 900 gives 300 ms sleeps, and timeout 6000 gives
	 * 1000 ms sleeps for about six seconds. Unlocked mode opens a new socket whenever the pool is
	 * missing or empty. The counter rises on every successful return.
	 */
	private TSocket getSocket(int timeout) throws TAException {
		TSocket sock = null;
		if(ifLockNum){
			Date beginTime = new Date();
			while (sock==null){
				try {
					synchronized (this.useCnt) {
						sock = q.remove(0);
						this.useCnt.selfAdd();
					}
				} catch (ArrayIndexOutOfBoundsException ex) {
					try {
						Thread.sleep(timeout/3>1000?1000:timeout/3);
					} catch (InterruptedException e) {
					}
					sock = null;
					if((new Date().getTime()-beginTime.getTime())>timeout){
						throw new TAException("Time out when waiting for free socket in HSM<%d %s:%d>",hsmNO, host,port);
					}
				} 
				
			}
		}else{
			if(q!=null){
				try {
					synchronized (this.useCnt) {
						sock = q.remove(0);
						if (sock != null) {
							this.useCnt.selfAdd();
						}
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					sock = new TSocket(protocol, cipherSuites,
							host, port, connTimeout, readTimeout, keyManagers, trustManagers);
					synchronized (this.useCnt) {
						this.useCnt.selfAdd();
					}
				} 
			}
			if (sock == null) {
				sock = new TSocket(protocol, cipherSuites, host, port, connTimeout,
						readTimeout, keyManagers, trustManagers);
				synchronized (this.useCnt) {
					this.useCnt.selfAdd();
				}
			}
		}

		
		return sock;
	}
	
	/**
	 * 更新连接池
	 * @return 如果HSM主机的连接正常，返回true，异常，返回false
	 */
	private boolean repairSockets(){
		TSocket sock = null;
		try {
			int diff;
			synchronized (useCnt) {
				diff = linkNum - useCnt.cnt - q.size();
			}
			while (diff > 0) {
				sock = new TSocket(protocol, cipherSuites,
						host, port, connTimeout, readTimeout, keyManagers, trustManagers);
				synchronized (useCnt) {
					q.addElement(sock);
					diff--;
				}
			}
			return true;
			
		} catch (TAException e) {
			log.warn("CreateSocket Failed: %s", e.getMessage());
			log.error(e, "CreateSocket Failed: ");
			return false;
		}
	}
	
	/**
	 * cnt is changed only by callers holding this object's lock; value takes the same lock so it
	 * reads a current count.
	 */
	protected class useCount{
	    int cnt = 0;
	
	    public void selfAdd(){
	    	this.cnt++;
	    }
	
	    public void selfSub(){
	    	this.cnt--;
	    }
	
	    public int value() {
	    	synchronized (this) {
				return this.cnt;
			}
	    }
	}
}
