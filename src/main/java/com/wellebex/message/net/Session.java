/*
 * Runs a client session with a server over a TCP connection. initiate starts a background thread
 * that connects, queues a template sync and then waits on mLock until the login reply sets
 * mSessionId; after that it starts a heartbeat loop and notifies the ISessionReady listeners.
 * Outgoing messages pass through MessageSender's bounded queue. Each message is keyed by its
 * sequence number in mSdkMessageMap, and its callback is held in mSendedMessages. A sender thread
 * transmits due items, and a checker thread pulls unanswered ones once a second and hands them to
 * a timeout thread. Replies arrive through mRecvHandler. Login is only sent after the sync reply
 * is processed, so the sync must succeed first.
 */
package com.wellebex.message.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.wellebex.message.HSMessageFoctory;
import com.wellebex.message.HsCommHeaderRecord;
import com.wellebex.message.HsCommMessage;
import com.wellebex.message.HsCommRecord;
import com.wellebex.message.HsProtoHeader;
import com.wellebex.message.HsSdkMessage;
import com.wellebex.message.interfaces.IH5Session;
import com.wellebex.message.interfaces.IH5SessionSettings;
import com.wellebex.message.interfaces.INetworkResponse;
import com.wellebex.message.interfaces.ISessionReady;
import com.wellebex.message.template.TemplateParser;
import com.wellebex.message.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class Session extends HSMessageFoctory implements IH5Session 
{
    /**
     * Both prefixes are suffixed with mId, so each client id keeps its own stored template crc and
     * version.
     */
    private static final String TEMPLATE_VERSION = "template_version_";
    private static final String TEMPLATE_CRC = "template_crc_";
    
    // 私有消息
    public static final int H5SDK_MSG_LOGIN = 1001;// 登录消息
    public static final int H5SDK_MSG_LOGOUT = 1002; // 登出消息
    public static final int H5SDK_MSG_HEARTBEAT = 1003; // 心跳消息
    /**
     * Monitor shared by the init thread, which waits on it, and the login callback, which notifies
     * it; both hold it while doing so.
     */
    private Object mLock = new Object();
    /*
     * 协议尝试发送次数
     */
    private static final int SEND_TIMES = 1;

    /**
     * SDK配置参数集合类
     */
    private SessionSettings mSettings;

    /**
     * 已发中消息集合
     */
    private ConcurrentHashMap<String, INetworkResponse> mSendedMessages;

    /**
     * 网络消息回调
     */
    private NetworkConnection.IConnectResponse mRecvHandler;

    /**
     * 网络访问接口
     */
    private NetworkConnection mConnection;

    /**
     * 客户端标识
     */
    private String mId;

    /**
     * 回话ID
     */
    private byte[] mSessionId;

    /**
     * 会话状态
     */
    private SessionStatus mStatus = SessionStatus.NEW;

    /**
     * SDK状态回调通知列表
     */
    private ArrayList<ISessionReady> mSessinReadyListeners;

    private Context mContext;

    /**
     * 消息队列，采用双向列表实现
     */
    private final LinkedList<HsSdkMessage> mQueue;

    /**
     * 消息映射表，采用ConcurrentHashMap实现
     */
    private final ConcurrentHashMap<String, HsSdkMessage> mSdkMessageMap;
    
    /**
     * 消息发送
     */
    private MessageSender mSender;

    /**
     * 协议初始化
     */
    protected Session(Context context) {
        // MessageSender starts its timeout HandlerThread as soon as it is built, so constructing a
        // Session already starts a thread. mSendedMessages is only created in initiate, so
        // initiate must run before any send with a non-null handler.
        mQueue = new LinkedList<HsSdkMessage>();
        mSdkMessageMap = new ConcurrentHashMap<String, HsSdkMessage>();
        mContext = context;
        mSettings = new SessionSettings();
        createRecvHandler();
        mSender = new MessageSender();
        mSessinReadyListeners = new ArrayList<ISessionReady>();
    }

    @Override
    public IH5SessionSettings getSessionSettings() {
        return mSettings;
    }

    /**
     * Each listener runs in its own try block, so one that throws does not stop the others. Only
     * SUCCESS triggers a flush of the send queue.
     */
    private void onSessionReady(Errors status) {
        for (ISessionReady handler : mSessinReadyListeners) {
            try {
                handler.onReady(status, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (Errors.SUCCESS == status) {
            mSender.onMessageAvailable(true);
        }
    }
    

    /**
     * 协议初始化线程
     */
    final Runnable InitRunnable = new Runnable() {
        // Runs once per initiate on a new thread. The connect, sync and login reply all have to
        // finish within one wait of getTimeout() seconds; the default of 6 gives 6000 ms.
        public void run() {
         // 1. 连接服务器
            createConnect();
            if (mConnection.connnect()) {
                // Clearing the id means a value left over from an earlier session cannot pass the
                // null checks below; only a new login reply can set it.
                mSessionId = null;
                // 2. 发送同步消息
                syncTemplate();
                synchronized (mLock) {
                    System.out.println("lock!");
                    try {
                        // 登录应答可能在等待之前已经到达
                        if (mSessionId == null)
                            mLock.wait(mSettings.getTimeout() * 1000);
                        if (mSessionId == null) {
                            // 同步或登录没有应答，或应答中没有会话ID
                            mStatus = SessionStatus.NEW;
                            onSessionReady(Errors.TIMEOUT);
                            return;
                        }

                        onSessionReady(Errors.SUCCESS);

                        // Heartbeats start only after a successful login. The first one is sent at
                        // once, and later ones are scheduled by onHeartbeatResponse or
                        // onHeartbeatTimeout.
                        mStatus = SessionStatus.INITIATED;
                        // 开始心跳
                        if (mHeartHandlerThread != null)
                            mHeartHandlerThread.quit();
                        // Any earlier heartbeat thread is quit first, so only one heartbeat loop
                        // runs per session.
                        mHeartHandlerThread = new HandlerThread("HeartHandlerThread");
                        mHeartHandlerThread.start();
                        mHeartHandler = new Handler(mHeartHandlerThread.getLooper(), mHeartbeatCallback);
                        mHeartHandler.sendEmptyMessage(0);
                        // 通知有消息准备好发送
                        if (mSender != null)
                            mSender.onMessageAvailable(true);
                    } catch (InterruptedException e) {
                        // An interrupted wait is reported to listeners as CONNECTED_FAIL, not
                        // TIMEOUT.
                        e.printStackTrace();
                        mStatus = SessionStatus.NEW;
                        onSessionReady(Errors.CONNECTED_FAIL);
                    }
                }
            } else {
                mStatus = SessionStatus.NEW;
                onSessionReady(Errors.CONNECTED_FAIL);
            }
        }

    };


    /**
     * Registers the listener once, then starts a new attempt unless one began less than 20 s ago.
     * For example, with an attempt started at t=0, a call at t=5 s only reports INITIATING to
     * every listener, while a call at t=25 s starts a fresh thread.
     */
    @Override
    public void initiate(ISessionReady handler) {
        if (handler != null && !mSessinReadyListeners.contains(handler)) {
            mSessinReadyListeners.add(handler);
        }

        synchronized (this) {
            long currentTime = System.currentTimeMillis();
            if (SessionStatus.INITIATING == mStatus) {
                // The empty branch is deliberate: an attempt that is 20 s or older counts as
                // stale, and execution falls through to restart it.
                if ((currentTime - mInitTime) >= 20 * 1000) {

                } else {
                    onSessionReady(Errors.INITIATING);
                    return;
                }
            }
            mInitTime = currentTime;
            mStatus = SessionStatus.INITIATING;
        }

        // The map is created once and kept across re-initiations, so callbacks still pending from
        // before a reconnect remain registered.
        if (mSendedMessages == null) {
            mSendedMessages = new ConcurrentHashMap<String, INetworkResponse>();
        }
        new Thread(InitRunnable).start();
    }

    private SharedPreferences getPreference(){
        return mContext.getSharedPreferences("H5SDK_PREFERCENES", Context.MODE_PRIVATE);
    }
    
    /**
     * A missing key returns 0, so a client with no saved template sends crc 0 and version 0 in its
     * sync.
     */
    private int  getSharePreferencesValue(String key){
        SharedPreferences perference = getPreference();
        return perference.getInt(key, 0);
    }

    private void saveSharePreferencesValue(String key, int value) {
         SharedPreferences perference = getPreference();
         SharedPreferences.Editor editer = perference.edit();
         editer.putInt(key, value);
          // commit writes synchronously, so the values are on disk before this method returns.
          editer.commit();
    }
    
    /**
     * 同步模板
     */
    void syncTemplate(){
        // The payload is 8 bytes: the stored crc followed by the stored version. Message id 1 here
        // is the id that processSync routes to processSyncTemplateResult.
        ByteArrayOutputStream dataToSend = new ByteArrayOutputStream();
        try {
            int crc = getSharePreferencesValue(TEMPLATE_CRC + mId);
            int version = getSharePreferencesValue(TEMPLATE_VERSION + mId);
            dataToSend.write(ByteUtils.intToBytes(crc));
            dataToSend.write(ByteUtils.intToBytes(version));
        } catch (IOException e) {
            e.printStackTrace();
        }
            byte[] data = dataToSend.toByteArray();
        // 构造报头
        HsProtoHeader header = createHeader(HsSdkMessage.SDK_SYN, 1, data);

        // 构造消息
        HsSdkMessage sdkMsg = createSdkMessage(data, header);

        // 将消息入队
        mSender.enQueue(sdkMsg);
    }
    
    private void login(){
        // The body fields are filled with fixed literal values. mSessionId was just cleared, so
        // this request carries a null session id in its header.
        HsCommMessage loginMsg = createMessage(3, H5SDK_MSG_LOGIN, 0);
        HsCommRecord body = loginMsg.getBodyRecord();
        body.setFieldValue(20001,"usr");
        body.setFieldValue(20002,"pwd");
        body.setFieldValue(20051, "token".getBytes());
        body.setFieldValue(20003, "dyn_pwd");
        sendMessage(loginMsg, new INetworkResponse() {
            
            @Override
            public void handleMessage(Errors result, HsCommMessage msg) {
                // The session id comes from body field 20004, falling back to the header session
                // id tag. A positive field 108 replaces the heartbeat interval in seconds.
                if(Errors.SUCCESS == result){
                    mSessionId = msg.getBodyRecord().getRawdataValue(20004);
                    if (mSessionId == null) {
                        mSessionId = msg.getHeaderRecord().getRawdataValue(HsCommHeaderRecord.session_id_tag);
                    }
                    int timeout = msg.getBodyRecord().getIntValue(108);
                    if(timeout > 0)
                        mSettings.setHeartbeatTime(timeout);
                }
                // Notifies the init thread whatever the result. On failure mSessionId stays null,
                // so the waiting thread wakes at once and reports TIMEOUT instead of waiting out
                // the full timeout.
                synchronized (mLock) {
                    System.out.println(" Login success");
                    mLock.notify();
                    return;
                }
            }
        });
    }

    public void sendMessage(HsCommMessage msg, INetworkResponse handler) {

        // The session id is stamped when the message is queued, not when it is sent, so messages
        // queued before login keep the id that was current at that moment.
        msg.getHeaderRecord().setFieldValue(HsCommHeaderRecord.session_id_tag, mSessionId);
        // 更新SDK私有消息头
        HsSdkMessage sdkMsg = createSdkMessage(msg);

        // 入队
        enQueue(sdkMsg, handler, null);
    }

    /**
     * timeout and resendTimes are not used; this overload behaves exactly like the three-argument
     * one.
     */
    @SuppressWarnings("unused")
    public void sendMessage(HsCommMessage msg, INetworkResponse handler, Object extra, int timeout, int resendTimes) {
        msg.getHeaderRecord().setFieldValue(HsCommHeaderRecord.session_id_tag, mSessionId);
        // 更新SDK私有消息头
        HsSdkMessage sdkMsg = createSdkMessage(msg);

        enQueue(sdkMsg, handler, extra);
    }

    public void sendMessage(HsCommMessage msg, INetworkResponse handler, Object extra) {
        msg.getHeaderRecord().setFieldValue(HsCommHeaderRecord.session_id_tag, mSessionId);
        // 更新SDK私有消息头
        HsSdkMessage sdkMsg = createSdkMessage(msg);

        enQueue(sdkMsg, handler, extra);
    }
    
    /**
     * The decimal string of the sequence number is the single key shared by mSendedMessages,
     * mSdkMessageMap and removeSdkMessageFromQueue, so all three agree on which reply belongs to
     * which request.
     */
    private void enQueue(HsSdkMessage sdkMsg, INetworkResponse handler, Object extra) {
        // 将消息ID与回调函数绑定
        String key = String.valueOf(sdkMsg.getSequenceNo());
        mapHeadler(handler, key);

        sdkMsg.extra = extra;

        // 生成总的消息索引MAP
        mSdkMessageMap.put(key, sdkMsg);

        // 将消息入队
        mSender.enQueue(sdkMsg);
    }

    /**
     * 将消息真正发送到网络
     * 
     * @param sdkMsg
     *            待发送的消息
     * @return 发送成功，返回Errors.SUCCESS；否则，返回其他错误码
     */
    private Errors send(HsSdkMessage sdkMsg) {
        // When disconnected, nothing is written and a re-initiation is started instead. The caller
        // in the sender runnable still counts this as an attempt.
        if (!mConnection.isConnected()) {
            initiate(null);
            return Errors.CONNECTED_FAIL;
        }
        mConnection.send(sdkMsg.serialize());
        // The time is stamped after the write, so the resend and timeout checks measure from the
        // actual transmission.
        sdkMsg.setSendTime(System.currentTimeMillis());
        return Errors.SUCCESS;
    }

    /**
     * 消息ID与回调方法绑定
     * 
     * @param handler
     *            消息回调方法
     * @param key
     *            消息标识
     */
    private void mapHeadler(INetworkResponse handler, String key) {
        // The first handler registered for a key is kept. A null handler is never stored, so such
        // messages, like heartbeats, get no callback.
        if (handler != null && !mSendedMessages.containsKey(key)) {
            mSendedMessages.put(key, handler);
        }
    }

    /**
     * 创建H5SDK消息头
     * 
     * @param flag
     * @param funcId
     * @param data
     * @return header
     */
    private HsProtoHeader createHeader(byte flag, int funcId, byte[] data) {
        // The body length is taken from data.length, and funcId becomes the header's message id.
        HsProtoHeader header = new HsProtoHeader();
        header.setProtoFlag(flag);
        header.setmBodyLength(data.length);
         header.setMessageAttr((short)1);//非加密
         header.setMessageId(funcId);
        return header;
    }

    /**
     * 构造SDK私有消息结构
     * 
     * @param data
     * @param header
     * @return
     */
    private HsSdkMessage createSdkMessage(byte[] data, HsProtoHeader header) {
        HsSdkMessage sdkMessgage = new HsSdkMessage(this);
        sdkMessgage.setHeader(header);
        sdkMessgage.setMessage(data);
        return sdkMessgage;
    }

    /**
     * 构造SDK私有消息头
     * 
     * @param msg
     * @return
     */
    private HsSdkMessage createSdkMessage(HsCommMessage msg) {
        // The body length comes from serializing msg now, but the message object itself is stored,
        // so the header length reflects msg as it was at this call.
        HsSdkMessage sdkMessgage = new HsSdkMessage(this);
        HsProtoHeader header = createHeader(HsSdkMessage.SDK_MSG, msg.getFuncId(), msg.serialize());
        sdkMessgage.setHeader(header);
        sdkMessgage.setMessage(msg);
        return sdkMessgage;
    }

    /**
     * The old connection is shut down before it is replaced, so only one connection is live. The
     * same receive handler is attached to each new connection.
     */
    void createConnect() {
        if (mConnection != null)
            mConnection.shutdown();
        mConnection = new TcpConnection(this);
        mConnection.setAddress(new InetSocketAddress(mSettings.getHost(), mSettings.getPort()));
        mConnection.setHandler(mRecvHandler);
    }

    /**
     * 网络消息接收响应
     */
    void createRecvHandler() {
        // Built once in the constructor and reused for every connection. Connection-level timeouts
        // are ignored here; request timeouts are found by MessageSender.timeCheck.
        mRecvHandler = new NetworkConnection.IConnectResponse() {

            @Override
            public void handleTimeout(HsSdkMessage msg) {
            }

            @Override
            public void handleMessage(HsSdkMessage sdkMessage) {
                // 通用消息，分发
                if (sdkMessage.isMessage()) {
                    // Normal replies go to their callbacks and sync replies go to template
                    // handling. In both cases the callback and map entry are dropped afterwards.
                    dispatchMessage(sdkMessage.getSequenceNo(), sdkMessage.getMessage());
                }
                // 系统消息，处理
                else if (sdkMessage.isSyn()) {
                    processSync(sdkMessage);
                }

                // 从消息队列中删除
                removeSdkMessageFromQueue(sdkMessage);
            }

        };
    }

    /**
     * 将消息从消息队列和消息暂存中删除
     * 
     * @param sdkMessage
     */
    protected void removeSdkMessageFromQueue(HsSdkMessage sdkMessage) {
        // Removes only the callback and the map entry; dispatchMessage removes the pending item
        // from mQueue.
        if (sdkMessage == null) {
            return;
        }
        String key = String.valueOf(sdkMessage.getSequenceNo());
        mSendedMessages.remove(key);
        mSdkMessageMap.remove(key);
    }

    /**
     * 通用消息分发
     * 
     * @param squenceNo
     * @param messageData
     *            消息内容的未加密二进制
     */
    void dispatchMessage(long squenceNo, byte[] messageData) {
        // A heartbeat reply is never passed to a callback; it only reschedules the next heartbeat.
        // The callback for any other reply runs before its entry is removed by the caller.
        HsCommMessage commMsg = new HsCommMessage(messageData, this);
        String key = String.valueOf(squenceNo);
        if(H5SDK_MSG_HEARTBEAT == commMsg.getFuncId()){
            onHeartbeatResponse(commMsg);
        }
        // 找到对应的消息处理函数，进行分发
        else if (mSendedMessages.containsKey(key)) {
            INetworkResponse handler = mSendedMessages.get(key);
            handler.handleMessage(Errors.SUCCESS, commMsg);
        }
        
        HsSdkMessage messageToRemove = null;

        // Removing the matching pending message stops timeCheck from reporting an answered request
        // as timed out.
        synchronized (mQueue) {
            for (HsSdkMessage m : mQueue) {
                if (m.getSequenceNo() == squenceNo) {
                    messageToRemove = m;
                    break;
                }
            }
            if (messageToRemove != null) {
                mQueue.remove(messageToRemove);
            }
        }
    }

    /**
     * 消息超时处理
     * 
     * @param squenceNo
     * @param messageData
     *            消息内容的未加密二进制
     */
    void onMessageTimeout(long squenceNo, byte[] messageData) {
        // The heartbeat check is not exclusive. A heartbeat also goes through the callback lookup,
        // but it finds nothing because it is sent with a null handler. Other callbacks get TIMEOUT
        // once and are then unregistered.
        HsCommMessage commMsg = new HsCommMessage(messageData, this);
        String key = String.valueOf(squenceNo);
        if (H5SDK_MSG_HEARTBEAT == commMsg.getFuncId())
            onHeartbeatTimeout(squenceNo);
        // 找到对应的消息处理函数，进行超时回调
        if (mSendedMessages.containsKey(key)) {
            INetworkResponse handler = mSendedMessages.get(key);
            handler.handleMessage(Errors.TIMEOUT, commMsg);
            mSendedMessages.remove(key);
        }
    }
    
    /**
     * Volatile because it is written on the heartbeat thread and read on the timeout handler
     * thread.
     */
    volatile long mHeartbeatSequenceNo;
    /**
     * Resends only if the expired message is the latest heartbeat and fewer than two timeouts have
     * happened in a row. The count goes 0→1→2, and the third timeout ends the loop until a reply
     * resets the count.
     */
    void onHeartbeatTimeout(long sequenceNo) {
        if (mHeartbeatSequenceNo == sequenceNo && mHeartbeatTimeoutTimes < 2) {
            mHeartbeatTimeoutTimes++;
            mHeartHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Sync messages are told apart only by these literal sequence numbers. Number 2 is treated as
     * a heartbeat timeout, number 1 is only logged, and any other number is ignored.
     */
    void onSyncTimeout(HsSdkMessage hsSdkMessage) {
        long sequenceNo = hsSdkMessage.getSequenceNo();
        if (sequenceNo == 2) {
              onHeartbeatTimeout(sequenceNo);
          }
          else if(sequenceNo == 1){
              Log.d("SDK", "Login timeout!");
          }
    }

    /**
     * SDK系统消息分发
     * 
     * @param sdkMessage
     *            消息内容的未加密二进制
     */
    void processSync(HsSdkMessage sdkMessage) {
        // H5登录
        int messageId = sdkMessage.getHeader().getMessageId();
        // Only message id 1, which syncTemplate uses, is handled. The log line below is written
        // for every sync reply, whatever its id.
        switch (messageId) {
        case 1:
            processSyncTemplateResult(sdkMessage);
            break;
        default:
            break;

        }
        Log.d("SDK", "Login SYNC success!");
    }

    /**
     * Consecutive heartbeat timeouts. It is reset by any heartbeat reply and capped at 2 by
     * onHeartbeatTimeout.
     */
    int mHeartbeatTimeoutTimes;
    Handler.Callback mHeartbeatCallback = new Handler.Callback() {

        // Each run queues exactly one heartbeat and schedules nothing itself. The next run comes
        // from a reply or from a timeout retry.
        public boolean handleMessage(Message msg) {
            // 构造心跳消息
            HsCommMessage heartbeatMsg = createMessage(3, H5SDK_MSG_HEARTBEAT, 0);

            // 将消息入队
            sendMessage(heartbeatMsg, null);
            // 记下心跳的序号，超时时据此重发
            mHeartbeatSequenceNo = Long.parseLong(heartbeatMsg.getHeaderRecord().getUserKey().split("#")[0]);
            return true;
        }

    };
    
    HandlerThread mHeartHandlerThread;
    protected Handler mHeartHandler;

    /**
     * A setting of 0 or less falls back to 30 s. For example, a login reply with field 108 = 15
     * schedules the next heartbeat after 15000 ms.
     */
    private void onHeartbeatResponse(HsCommMessage commMsg) {
        mHeartbeatTimeoutTimes = 0;
        int heartbeat = mSettings.getHeartbeatTime();
        if(heartbeat <= 0)
            heartbeat = 30;
        Log.d("SDK", String.format("Heartbeat %d later!", heartbeat * 1000));
        // 发送心跳
        mHeartHandler.sendEmptyMessageDelayed(0, heartbeat * 1000);
    }
    private void processSyncTemplateResult(HsSdkMessage sdkMessage) {
        
        // The first byte is the result code. Code 1 means template data follows it, and any code
        // other than 1 leaves the stored template untouched.
        byte[] response = sdkMessage.getMessage();
          int offset = 0;
          int loginResult = response[offset++];
          switch (loginResult) {
            case 1:
              saveTemplate(response, offset);
              break;
            case 2:
                //版本号一致
                break;
            default:
                break;
        }
          //登录
            login();
    }
    
    /**
     * pause sets the status to NEW, and DESTROY then overwrites it. Only the timeout handler
     * thread is quit here.
     */
    public Errors destroy() {
        pause();
        mSender.mTimeoutMessageSenderThread.quit();
        mStatus = SessionStatus.DESTROY;
        return Errors.SUCCESS;
    }

    public SessionStatus getStatus() {
        return mStatus;
    }

    /**
     * Layout after offset: crc (4 bytes), version (4), template length (4), then the template
     * bytes. For example, a 113-byte response with offset 1 and length 100 passes, because 100 ≤
     * 113 − 13.
     */
    private void saveTemplate(byte[] response, int offset){
        if (response == null || offset < 0 || response.length - offset < 12) {
            Log.d("SDK", "template response is incomplete!");
            return;
        }
        int crc = ByteUtils.bytesToInt(response, offset);
        offset += 4;
        int version = ByteUtils.bytesToInt(response, offset);
        offset += 4;
        int templateLength = ByteUtils.bytesToInt(response, offset);
        offset += 4;
        if (templateLength < 0 || templateLength > response.length - offset) {
            Log.d("SDK", String.format("template length is invalid! length : %d \t available: %d", templateLength, response.length - offset));
            return;
        }
        byte[] templateData = new byte[templateLength];
        System.arraycopy(response, offset, templateData, 0, templateLength);
         //保存模板
        saveTemplate("h5_protocol_template", templateData);
        // The CRC32 is computed from the file just written and compared as a 32-bit int. On a
        // mismatch the preferences keep the old crc and version, so the next sync reports those,
        // but init still loads the new file.
        long crcNum = doChecksum(getTemplateFilePath());
        if (crc != (int) crcNum) {
            Log.d("SDK", String.format("crc is invalid! server : %d \t local: %d", crc, crcNum));
        } else {
            //模板校验通过，版本号和crc都要保存更换
            saveSharePreferencesValue(TEMPLATE_CRC + mId, crc);
            saveSharePreferencesValue(TEMPLATE_VERSION + mId, version);
        }
        init();
    }
    
    /**
     * The whole file is streamed through a CRC32 CheckedInputStream. A missing file or a read
     * error returns 0.
     */
    private static long doChecksum(String fileName) {
          CheckedInputStream cis = null;
          long fileSize = 0;
          try {
            try {
              FileInputStream file =  new FileInputStream(fileName);
              cis = new CheckedInputStream(file, new CRC32());
              fileSize = new File(fileName).length();
            } catch (FileNotFoundException e) {
              System.err.println("File " + fileName + " not found.");
              return 0;
            }

            byte[] buf = new byte[128];
            // The loop body is empty because each read updates the checksum; the loop only drains
            // the file.
            while(cis.read(buf) >= 0) {
            }

            long checksum = cis.getChecksum().getValue();
            System.out.println("checksum : " + checksum + " , fileSize: " + fileSize +
            "  , fileName: " + fileName);
            return checksum;
          } catch (IOException e) {
            e.printStackTrace();
            return 0;
          } finally {
        	  try {
        		  if(cis != null)
        	  	    cis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
          }
        }
    
    /**
     * 从SDK的配置文件中，获得模板文件名
     * 
     * @return
     */
    private String getTemplateFilePath() {
        // The template path is joined without a separator, so it must already end with one. The
        // name matches what saveTemplate("h5_protocol_template", ...) writes.
        return mSettings.getTemplatePath() + "h5_protocol_template" + "_" + mId;
    }

    /**
     * 加载模板
     */
    public void init() {
        // Parses the saved template file and replaces mBizs inherited from HSMessageFoctory with
        // its result.
        TemplateParser tpl = new TemplateParser(getTemplateFilePath());
        mBizs = tpl.getBizs();
    }
    protected void saveTemplate(String fileName, byte[] data) {
        // Any existing file for this id is overwritten. Write errors are only printed, so callers
        // cannot tell that the write failed.
        File templateFile = new File(mSettings.getTemplatePath() + fileName + "_" + mId);
        try {
            OutputStream os = new FileOutputStream(templateFile);
            os.write(data);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void setId(String id) {
        this.mId = id;
    }
    /**
     * The start time of the latest init attempt, used for the 20 s window in initiate.
     */
    private long mInitTime;

    @Override
    public Errors pause() {
        // 停止心跳并断开连接
        if (mHeartHandlerThread != null)
            mHeartHandlerThread.quit();
        if (mConnection != null)
            mConnection.shutdown();
        mStatus = SessionStatus.NEW;
        return Errors.SUCCESS;
    }

    /**
     * Always returns SUCCESS at once; the real outcome arrives later through the listeners'
     * onReady.
     */
    @Override
    public Errors resume() {
        // 重新连接，同步模板并登录，结果通过已注册的onReady通知
        initiate(null);
        return Errors.SUCCESS;
    }

    /**
     * 发送消息类
     */
    private class MessageSender {
        /**
         * 网络检测线程
         */
        private Thread mTimeoutCheckerThread;

        /**
         * 当前是否有待发送的消息
         */
        private boolean mRunning;

        /**
         * Timeout callbacks run on this handler's own thread, so slow callbacks do not delay the
         * once-a-second check.
         */
        private Handler mTimeoutMessageHandler;
        private HandlerThread mTimeoutMessageSenderThread;

        public MessageSender() {
            mTimeoutMessageSenderThread = new HandlerThread("TimeoutHandlerThread");
            mTimeoutMessageSenderThread.start();
            mTimeoutMessageHandler = new Handler(mTimeoutMessageSenderThread.getLooper(), new Handler.Callback() {

                public boolean handleMessage(Message msg) {
                    HsSdkMessage hsSdkMessage = (HsSdkMessage) msg.obj;
                    long no = hsSdkMessage.getSequenceNo();
                    // Sync messages are routed by sequence number through onSyncTimeout; all other
                    // messages go to their registered callback.
                    if(hsSdkMessage.isSyn()){//同步消息
                        onSyncTimeout(hsSdkMessage);
                    }
                    else {//普通消息
                        onMessageTimeout(no, hsSdkMessage.getMessage());
                    }
                    return true;
                }
            });
        }

        /**
         * 消息超时检测
         */
        final Runnable mTimeoutCheckerRunnable = new Runnable() {

            @Override
            public void run() {
                // Polls every 1000 ms for the life of the process. An interrupt is printed and the
                // loop goes on.
                while (true) {
                    timeCheck();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        };

        /**
         * 未发送消息持发送
         */
        final Runnable runnable = new Runnable() {
            public void run() {
                synchronized (mQueue) {
                    // Works on an array snapshot while holding mQueue, so enqueuers wait until the
                    // pass ends.
                    HsSdkMessage[] messagesToSend = mQueue.toArray( new HsSdkMessage[0]);
                    int timeout = mSettings.getTimeout() * 1000;
                    for (int i = 0; i < messagesToSend.length; i++) {
                        HsSdkMessage msg = messagesToSend[i];
                        // A message is sent when its interval has reached the timeout and it has
                        // been sent fewer than SEND_TIMES times. With SEND_TIMES = 1, each message
                        // goes out at most once.
                        if (msg.getIntervalTime() >= timeout && SEND_TIMES > msg.sendedTimes){
                        	send(msg);
                        	// The count is raised even when send returned CONNECTED_FAIL, so such
                        	// a message is not retried and later goes to timeout handling.
                        	msg.sendedTimes++;
                        }
                    }
                    // Clearing this lets the next onMessageAvailable start another pass.
                    mRunning = false;
                }
            }
        };

        /**
         * 检测是否有新消息待发送
         * 
         * @param forceSendedAll
         *            是否将整个消息队列中的消息提交到网络中
         */
        void onMessageAvailable(boolean forceSendedAll) {
            // Lock order is this then mQueue. The checker thread is started lazily, once only. A
            // call that arrives while a pass is running is dropped, not deferred.
            synchronized (this) {
                if (null == mTimeoutCheckerThread) {
                    mTimeoutCheckerThread = new Thread(mTimeoutCheckerRunnable);
                    mTimeoutCheckerThread.start();
                }
                if (mRunning)
                    return;

                // When disconnected, a new init is started instead of a send pass. A successful
                // init calls back here with forceSendedAll true.
                if (!mConnection.isConnected()) {
                    initiate(null);
                    return;
                }

                mRunning = true;

                // Resetting every send time to 0 makes the whole queue count as due in the coming
                // pass.
                if (forceSendedAll) {
                    synchronized (mQueue) {
                        for (HsSdkMessage msg : mQueue) {
                            msg.setSendTime(0);
                        }
                    }
                }
                Thread thread = new Thread(runnable);
                thread.start();
            }

        }

        /**
         * 超时检测
         */
        void timeCheck() {
            // A message is handed off once its interval has reached the timeout after its final
            // allowed send. With a 6 s timeout, a message sent once at time t goes to the handler
            // at about t+6 s.
            synchronized (mQueue) {
                if (mQueue.isEmpty()) {
                    return;
                }
                // 超时的消息
                ArrayList<HsSdkMessage> messagesToRemove = new ArrayList<HsSdkMessage>();
                int timeout = mSettings.getTimeout() * 1000;
                for (HsSdkMessage hsSdkMessage : mQueue) {
                    if (hsSdkMessage.getIntervalTime() >= timeout && SEND_TIMES <= hsSdkMessage.sendedTimes) {
                        Message msg = mTimeoutMessageHandler.obtainMessage();
                        msg.obj = hsSdkMessage;
                        mTimeoutMessageHandler.sendMessage(msg);
                        messagesToRemove.add(hsSdkMessage);
                    }
                }
                // Removal happens after the loop so the queue is not changed while it is being
                // iterated.
                mQueue.removeAll(messagesToRemove);
            }
        }

        /**
         * 消息入队
         * 
         * @param msg
         */
        Errors enQueue(HsSdkMessage msg) {

            if(mTimeoutCheckerThread != null && mTimeoutCheckerThread.getId() == Thread.currentThread().getId())
                System.out.println("");
            synchronized (mQueue) {

                // mQueueSize defaults to 0 in SessionSettings, so setQueueSize must be given a
                // positive value first. Otherwise every enqueue returns QUEUE_FULL and triggers
                // initiate.
                if (mSettings.getQueueSize() <= mQueue.size()) {// 队列已满
                    // 重新初始化
                    initiate(null);
                    return Errors.QUEUE_FULL;
                } else {
                    if (!mQueue.offer(msg)) {
                        // 重新初始化
                        initiate(null);
                        return Errors.QUEUE_FULL;
                    }
                }
            }

            // Called after mQueue is released, which keeps the this → mQueue lock order used in
            // onMessageAvailable.
            onMessageAvailable(false);

            return Errors.SUCCESS;
        }
    }

}
