/*
 * Wraps the native SecLib binding as a process-wide singleton that logs into the peer service,
 * joins groups, opens peer-to-peer connections and moves bytes over them, turning most failing
 * library results into a logged label and an exception whose message is the bare numeric code.
 * Connections are pooled per remote peer and group in CountingQueue objects keyed
 * "peerId.groupId": acquireConnection reuses or creates one, sendData2, receiveByte2 and
 * receiveData2 use it, and releaseConnection queues or closes it. Each pool carries a timestamp
 * that records are checked against, and library callbacks for presence loss, termination,
 * reconnection and peer-offline events refresh those timestamps. Peer local IPs and instance ids
 * are cached in two maps under separate locks, filled from getGroupPeerList and peer status
 * events; connectToPeer reads the instance id cache.
 */
package pcloud.conn;

import com.solvalor.seclib.CoreConfig;
import com.solvalor.seclib.GroupAuthConfig;
import com.solvalor.seclib.PeerInfo;
import com.solvalor.seclib.SecLibCallbacks;
import com.solvalor.seclib.SecLibJNI;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SecLib 코어 초기화, 그룹/피어 조회 및 피어 간 연결 풀을 관리하는 싱글턴.
 */
public class SecLibManager implements SecLibCallbacks {
	private static Logger LOG = LoggerFactory.getLogger(SecLibManager.class);
	/**
	 * Shared by the static helpers and the instance and assigned only in the constructor; the
	 * config, lifecycle, group and peer-query methods check it for null and throw "-99" or return
	 * null.
	 */
	private static SecLibJNI secLib = null;
	/**
	 * Keyed by remote peer id + separator + group id, where the group id is the connId string that
	 * connectToPeer passes to the library; entries are created on demand by getConnectionPool and
	 * are not removed anywhere in this class.
	 */
	private HashMap connectionPools = new HashMap();
	/**
	 * Latest connection type seen per remote peer id, written after each new connection and
	 * emptied by clearConnections.
	 */
	private HashMap connTypes = new HashMap();
	/**
	 * Guards peerIps; the peer-IP methods below take this lock, and updatePeerIps holds it across
	 * a whole batch.
	 */
	private final Object peerLock = new Object();
	/**
	 * Peer id to that peer's local IP; filled from status notifications and peer list queries, and
	 * emptied when presence is lost or the service terminates.
	 */
	private HashMap peerIps = new HashMap();
	/**
	 * Guards peerInstanceIds, separately from peerLock so IP lookups and instance id lookups do
	 * not block each other.
	 */
	private final Object instanceLock = new Object();
	/**
	 * Peer id to instance id; connectToPeer needs an entry to address a peer, and unlike peerIps
	 * this map is not emptied on presence loss.
	 */
	private HashMap peerInstanceIds = new HashMap();

	/**
	 * True only after initialize succeeds; reset by initializeValues during shutdown.
	 */
	private boolean coreInitialized = false;
	private String groupId = "";
	/**
	 * Joins peer id and group id into pool keys; groupPeerStatusNotify must build the same key as
	 * acquireConnection to reach the right pool.
	 */
	private String separator = ".";

	/**
	 * Declared after LOG and secLib so their static initializers have already run when this
	 * constructor executes; placed above them, the constructor would use a null LOG and the later
	 * "secLib = null" initializer would wipe out the handle the constructor set.
	 */
	private static SecLibManager INSTANCE = new SecLibManager();

	private SecLibManager() {
		// Runs once, at class initialization; registering this object as the callback target is
		// what routes the library's notify calls to the methods below.
		LOG.info("initialize NTS");
		secLib = SecLibJNI.getInstance();
		if (secLib != null) {
			secLib.registerCallback(this);
		}

		initializeValues();
	}

	private void initializeValues() {
		// Resets login state only; pools and peer caches are handled separately by
		// clearConnections and the callbacks.
		coreInitialized = false;
		groupId = "";
	}

	public static SecLibManager getInstance() {
		return INSTANCE;
	}

	/**
	 * getConfig
	 */
	public static CoreConfig getCoreConfig(String pGroupID) {
		// Static and unsynchronized; returns a CoreConfig filled in by the library, or null for a
		// null or empty group id, a missing binding, or a negative result, which is logged with
		// its label first (for example -112 logs an invalid group id).
		CoreConfig config;

		String errMsg;

		if ((pGroupID == null) || (pGroupID.isEmpty())) {
			return null;
		}

		if (secLib == null)
			return null;

		config = new CoreConfig();

		int res = secLib.getConfig(pGroupID, config);
		if (res < 0) {
			switch (res) {
			case -1:
				errMsg = "-1 : 메시지 전송 실패";
				break;
			case -99:
				errMsg = "-99 : 오프라인 상태";
				break;
			case -112:
				errMsg = "-112 : 유효하지 않은 group_id";
				break;
			default:
				errMsg = res + " : Unknown";
			}

			LOG.error("getConfig - " + errMsg);
			return null;
		}

		return config;
	}

	/**
	 * initializeCore
	 *
	 * @throws ConnectException 초기화 실패 시 에러코드를 메시지로 하여 발생
	 */
	public final synchronized void initialize(CoreConfig config) throws ConnectException {
		// Pool timestamps are refreshed and connTypes emptied before anything else, even when the
		// binding is missing; a negative result is logged with the library version and thrown as a
		// ConnectException whose message is the bare code, such as "-25", so callers can recover
		// it with Integer.parseInt. On failure coreInitialized and groupId keep their previous
		// values.
		int res = 0;
		String errMsg = "";

		this.clearConnections();
		if (secLib == null)
			throw new ConnectException("-99");

		res = secLib.initializeCore(config);
		if (res < 0) {
			switch (res) {
			case -20:
				errMsg = "\t-20 : SCA 기타 에러=> 로그인 재시도 필요.";
				break;
			case -21:
				errMsg = "\t-21 : SCA API 서버 GetHostbyname 실패";
				break;
			case -22:
				errMsg = "\t-22 : SCA API 서버 TCP 연결 실패";
				break;
			case -23:
				errMsg = "\t-23 : SCA API 서버와 암호화(SSL) 연결 실패 => 위 -21, -22, -23 에러코드는 단말의 네트워크 상태 확인 필요.";
				break;
			case -24:
				errMsg = "\t-24 : 입력된 MCC, CC 값이 모두 없는 경우 => MCC와 CC값, 둘 중 하나의 값은 반드시 입력, Samsung Account를 사용하는 Application 의 경우 해당 Samsung Account 의 CC 값을 입력\t";
				break;
			case -25:
				errMsg = "\t-25 : SCA 서버 응답 - SSO 인증 에러(1401) => Token을 갱신한 다음, 로그인 재시도 필요";
				break;
			case -26:
				errMsg = "\t-26 : SCA 서버 응답 - X-SCS-SSO 헤더 에러 (1402)";
				break;
			case -27:
				errMsg = "\t-27 : SCA 서버 응답 - HTTP Body 메시지 에러 (1403)";
				break;
			case -28:
				errMsg = "\t-28 : SCA 서버 응답 - MCC, CC값이 모두 없는 경우 (1404)";
				break;
			case -29:
				errMsg = "\t-29 : SCA 서버 응답 - SSO 값이 없는 경우 에러코드 (1405)";
				break;
			case -30:
				errMsg = "\t-30 : SCA 서버 응답 - Http로 요청한 경우 (1406) => -30 에러코드는 SCS팀에 문의필요";
				break;
			case -31:
				errMsg = "\t-31 : SCA 서버 응답 - 잘못된 SSO Parameter 입력 (SCoreCofig 파라미터 확인 필요) => -26, -27, -28, -29, -31 에러코드는SSO 파라미터가 Null 이거나 garbage 값으로 채워졌을 경우에 발생하므로 입력되는 SSO 파라미터에 이상이 없는지 확인필요.";
				break;
			case -32:
				errMsg = "\t-32 : SCA 서버 송싞 실패 => 단말의 네트워크 상태 확인 필요.";
				break;
			case -33:
				errMsg = "\t-33 : SCA 서버 응답 수싞 실패 => 로그인 재시도 필요.";
				break;
			case -34:
				errMsg = "\t-34 : 잘못된 Server Type => SCoreConfig 의 server_type 에 정의되어 있지 않은 값 입력했는지 확인필요";
				break;
			case -35:
				errMsg = "\t-35 : SCA 서버 응답 , 입력된 MCC, CC 값의 해당되는 값이 DB에 없는 경우 (1407) => MCC 혹은 CC 값을 정확히 입력하였는지 확인 필요. 예를 들면, 대한민국은 Kr(x) -> KOR(o) 임.";
				break;
			case -36:
				errMsg = "\t-36 : SCA 서버 응답 , 등록되지 않은 PeerID, GroupID (1408) => 로그인하고자 입력하는PeerID 와 GroupID 가 정확한지 확인 필요.";
				break;
			case -37:
				errMsg = "\t-37 : SCA 서버 접속 모듈 초기화 실패 => 로그인 재시도 필요.";
				break;
			case -38:
				errMsg = "\t-38 : SCA 서버 에러 (서버 작업 또는 장애) => SCS팀에 문의 필요";
				break;
			case -39:
				errMsg = "\t-39 : SCA 서버 인증서 검증 실패 => 시스템 시갂의 체크가 필요함. 시스템 시갂이 정상임에도 발생시에는 SCS팀에 문의 필요";
				break;
			case -98:
				errMsg = "\t-98 : 이미 온라인 임. (이 경우 sec_getStatus()를 통해서 상태를 확인하는 것을 권장함) => 이미 SCS로그인되어 있기 때문에 별도의 처리는 필요없지만 Application 에서 SCS 로그인/로그아웃 상태에 대한 관리를 안하고 있음을 의미";
				break;
			case -99:
				errMsg = "\t-99 : 현재 status에서는 해당 API를 실행할 수 없음 (현재 온라인 시도 중이거나 종료 시도 중) => initializeCore() 나 terminateCore()를 이미 수행중인 상태이므로 잠시 결과를 기다린 후,SCS 로그인/로그아웃 상태를 파악하여 이 API 를 호출할지 여부 결정";
				break;
			case -100:
				errMsg = "\t-100 : SCS_Proxy 연결 실패.(Stub)";
				break;
			case -101:
				errMsg = "\t-101 : lock 획득 실패.(Stub)";
				break;
			case -102:
				errMsg = "\t-102 : 쓰레드 생성실패 (Stub)\t";
				break;
			case -103:
				errMsg = "\t-103 : 소켓 IO 에러. (Stub - Proxy 의 버젂 확인 필요)";
				break;
			case -104:
				errMsg = "\t-104 : 메세지 serialize/deserialize 실패. (Stub)";
				break;
			case -105:
				errMsg = "\t-105 : 프록시에 대한 응답메시지 대기 타임아웃. (Stub)";
				break;
			case -106:
				errMsg = "\t-106 : 내부메시지 맵 바인드 오류. (Stub)";
				break;
			case -110:
				errMsg = "\t-110 : 잘못된 피어 ID 입력 , 동일 Proxy 를 이미 이용하고 있는 다른 app의 peer id와 다름. (Stub) =>동일 Proxy 를 이용하려는 app(Stub) 들은 동일한 peer id(=proxy id) 를 입력. 따라서, app 에서 입력하는 peer id 가 정확한지 확인 필요.";
				break;
			case -113:
				errMsg = "\t-113 : 내부 Key Exchange 실패 => 위 -100 - -113의 에러코드는 로그인 재시도 필요.";
				break;
			case -121:
				errMsg = "\t-121 : 동일 그룹에 동일한 instance_id가 이미 있음. (Stub) => 동일 Proxy를 이용하는 app(Stub)들은 각각 다른 instance_id 를 입력해야한다. app에서 확인 필요.";
				break;
			case -130:
				errMsg = "\t-130 : Proxy 버전이 낮아 인증 타입 5, 6을 지원하지 않음";
				break;
			case -10:
				errMsg = "\t-10 : 로그인 과정중에 그룹피어목록조회에 실패하여 Presence 서버와의 연결을 종료. => 로그인 재시도 필요.";
				break;
			case -11:
				errMsg = "\t-11 : Group ID가 비어있는 경우 또는 Peer ID가 비어있거나 자리수가 맞지 않는 경우 반환된다.\t";
				break;
		
			case -1:
				errMsg = "\t-1 : Local IP 조회 실패 (단말로부터 IP를 얻어올 수 없음) =>단말의 네트워크 상태 확인 필요.";
				break;
			case -4:
				errMsg = "\t-4 : Presence 서버 연결 실패 혹은 Proxy가 구동중이 아닌 경우 (STUN 서버는 연결 실패일 경우 skip)=>Proxy 구동여부 확인 필요. Proxy가 문제없을 경우에는 로그인 재시도 필요.";
				break;
			case -7:
				errMsg = "\t-7 : 기타 초기화 에러 (UDP, TCP Accept, 연결관리 모듈 초기화 실패) => 로그인 재시도 필요.";
				break;
			case -5:
				errMsg = "\t-5 : 로그인 실패 (로그인 응답 메시지 수싞 실패) => 이는 일시적인 네트워크 응답수싞 실패로서, 로그인 재시도 필요.";
				break;
			case -6:
				errMsg = "\t-6 : NAT/방화벽 정보 추출 실패 => 해당 단말 혹은 연결된AP에 대하여 방화벽 동작여부 확인 필요.";
				break;
			case -2:
				errMsg = "\t-2 : P2P 연결을 위한 서비스 포트 바인딩 실패 (잘못된 포트번호이거나 이미 다른 프로세스가 사용중일 경우 service_port+100까지 hopping 을 한 이후에 실패를 반환)";
				break;
			case -9:
				errMsg = "\t-9 : 서버 에러(서버에서 에러를 반환) - 일시적DB Query 실패, 웹 서비스 호출 실패 등.=>로그인 재시도 필요. 계속 실패될 경우 SCS 서버측에 문의해야함";
				break;
			case -3:
				errMsg = "\t-3 : Presence/STUN 서버 주소가 올바르지 않음 (SCoreConfig의 svr_domain, stun_domain 확인 필요) =>SCS Lib v2.5.x 이하에만 해당.";
				break;
			case -8:
				errMsg = "\t-8 : Token 인증에러 (유효하지 않은 Group ID, Peer ID)=>로그인 재시도 필요 , 계속 실패될 실패될 경우 Token을 갱신한 다음, 로그인 재시도 필요.";
				break;
			default:
				errMsg = res + " : Unknown";
			}

			LOG.error("*** SCS v" + secLib.getVersion() + " initializeCore - " + errMsg);
			throw new ConnectException(Integer.toString(res));
		}

		// Reached only for a non-negative result; the group id is copied from the config passed
		// in, not read back from the library.
		coreInitialized = true;
		this.groupId = config.getGroup_id();
	}

	/**
	 * terminateCore
	 */
	public final synchronized void shutdown() {

		// With no binding only the flag is cleared; otherwise the library is terminated first,
		// then pool timestamps are refreshed, connTypes emptied and login state reset, while the
		// peer IP and instance id caches are left for terminateNotify.
		LOG.error("terminateCore() : start!!!");

		if (secLib == null) {
			this.coreInitialized = false;
			return;
		}
		LOG.error("***** SCS v" + secLib.getVersion() + " Terminate NTCL *****");

		secLib.terminateCore();
		clearConnections();
		initializeValues();
		LOG.error("terminateCore() : end!!!");

	}

	/**
	 * isCoreInitialized
	 */
	public final synchronized boolean isInitialized() {
		return coreInitialized;
	}

	/**
	 * getGroupId
	 */
	public final synchronized String getGroupId() {
		return groupId;
	}

	/**
	 * addGroup
	 */
	public final synchronized void addGroup(GroupAuthConfig config) throws ConnectException {
		// Joins an additional group and returns nothing on any non-negative result; failures are
		// logged and thrown as ConnectException carrying the code, and groupId is not changed.
		int res = 0;
		String errMsg = "";

		if (secLib == null)
			throw new ConnectException("-99");

		res = secLib.addGroup(config);
		if (res < 0) {
			switch (res) {
			case -20:
				errMsg = "-20 : SCA 기타 에러";
				break;
			case -21:
				errMsg = "-21 : SCA API 서버 GetHostbyname 실패, 인터넷 연결 확인이 필요함.";
				break;
			case -22:
				errMsg = "-22 : SCA API 서버 TCP 연결 실패";
				break;
			case -23:
				errMsg = "-23 : SCA API 서버와 암호화(SSL) 연결 실패 => 위 -21, -22, -23 에러코드는 단말의 네트워크 상태 확인 필요.";
				break;
			case -24:
				errMsg = "-24 : 입력된 MCC, CC 값이 모두 없는 경우 => MCC 와 CC 값, 둘 중 하나의 값은 반드시 입력해야하며 Samsung Account 를 사용하는 Application 의 경우에는 해당Samsung Account 의 CC 값을 입력하도록 한다.";
				break;
			case -25:
				errMsg = "-25 : SCA 서버 응답, SSO 인증 에러(1401) Token을 갱싞한 다음, 로그인 재시도 필요.";
				break;
			case -26:
				errMsg = "-26 : SCA 서버 응답 - X-SCS-SSO 헤더 에러 (1402)";
				break;
			case -27:
				errMsg = "-27 : SCA 서버 응답 - HTTP Body 메시지 에러 (1403)";
				break;
			case -28:
				errMsg = "-28 : SCA 서버 응답 - MCC, CC값이 모두 없는 경우 (1404)";
				break;
			case -29:
				errMsg = "-29 : SCA 서버 응답 - SSO 값이 없는 경우 에러코드 (1405) => 위 -26, -27, -28, -29 에러코드는SSO 파라미터가 Null 이거나 garbage 값으로 채워졌을 경우에 발생하므로 입력되는SSO 파라미터에 이상이 없는지 확인필요. -30 에러코드는 SCS팀에 문의필요.";
				break;
			case -30:
				errMsg = "-30 : SCA 서버 응답 - Http로 요청한 경우 (1406)";
				break;
			case -31:
				errMsg = "-31 : SCA 잘못된 Parameter";
				break;
			case -32:
				errMsg = "-32 : SCA 서버 송싞 실패 => 단말의 네트워크 상태 확인 필요.";
				break;
			case -33:
				errMsg = "-33 : SCA 서버 응답 수싞 실패 => 2~3 번정도의 번정도의 연결재시도 연결재시도 연결재시도 필요";
				break;
			case -34:
				errMsg = "-34 : 잘못된 Server Type => SCoreConfig 의 server_type 에 정의되어 있지 않은 값 입력했는지 확인필요";
				break;
			case -35:
				errMsg = "-35 : SCA 서버 응답, 입력된 MCC, CC 값의 해당되는 값이 DB에 없는 경우 (1407) => MCC 혹은 CC 값을 정확히 입력하였는지 확인 필요. 예를 들면, 대한민국은 Kr(x) -> KOR(o) 임.";
				break;
			case -36:
				errMsg = "-36 : SCA 서버 응답 , 등록되지 않은 PeerID, GroupID (1408) => 로그인하고자 입력하는PeerID 와 GroupID 가 정확한지 확인 필요.";
				break;
			case -37:
				errMsg = "-37 : SCA 서버 접속 모듈 초기화 실패 => 로그인 재시도 필요.";
				break;
			case -38:
				errMsg = "-38 : SCA 서버 에러 (서버 작업 또는 장애) => SCS팀에 문의 필요";
				break;
			case -39:
				errMsg = "-39 : SCA 서버 인증서 검증 실패 => 시스템 시갂의 체크가 필요함. 시스템 시갂이 정상임에도 발생시에는 SCS팀에 문의 필요";
				break;

			case -111:
				errMsg = "-111 : 잘못된 InstanceID - 기존(initializeCore())의 instance_id와 다름. (Stub)";
				break;
			case -112:
				errMsg = "-112 : Already added group(Stub)";
				break;
			case -113:
				errMsg = "-113 : Different guid with groupId";
				break;
			case -114:
				errMsg = "-114 : group_id 가 비어있음.";
				break;

			case -3:
				errMsg = "-3 : 대기시간 time out (time_out) (Proxy)";
				break;
			case -2:
				errMsg = "-2 : 기존에 참여되어 있는 Group ID";
				break;
			case -99:
				errMsg = "-99 : 온라인 상태 아님=>로그아웃 상태에서 이 API를 호출할 수 없으므로 , 로그인을 먼저 한 후에 연결시도를 한다 .";
				break;

			case -100:
				errMsg = "-100 : SCONE_Proxy 연결 실패..(Stub)";
				break;
			case -101:
				errMsg = "-101 : Lock acquisition error(Stub)";
				break;
			case -102:
				errMsg = "-102 : Fail to create a thread(Stub)";
				break;
			case -103:
				errMsg = "-103 : Socket I/O error(Stub)";
				break;
			case -104:
				errMsg = "-104 : Serialization/deserializaton error(Stub)";
				break;
			case -105:
				errMsg = "-105 : Message wait timeout(Stub)";
				break;
			case -106:
				errMsg = "-106 : Message map binding error(Stub)";
				break;

			case -9:
				errMsg = "-9 : 그룹 개수 초과(최대 30개)";
				break;
			case -8:
				errMsg = "-8 :Token 인증에러 (유효하지않은 Group ID, Peer ID)";
				break;
			case -7:
				errMsg = "-7 : 핸들 부족";
				break;
			case -6:
				errMsg = "-6 : 연결 실패";
				break;
			case -5:
				errMsg = "-5 : 피어를 찾을 수 없습니다. 또는 서버에러";
				break;
			case -4:
				errMsg = "-4 : Proxy에서 응답메시지 수신 실패";
				break;
			default:
				errMsg = res + " : Unknown";
			}
			LOG.error("addGroup - " + errMsg);
			throw new ConnectException(Integer.toString(res));
		}
	}

	/**
	 * removeGroup
	 */
	public final synchronized void removeGroup(String pGroupID) throws ConnectException {
		// Leaves a group; the pools and caches for that group are not touched here, and a negative
		// result is thrown as ConnectException with the code.
		int res = 0;
		String errMsg = "";

		if (secLib == null)
			throw new ConnectException("-99");

		res = secLib.removeGroup(pGroupID);
		if (res < 0) {
			switch (res) {
			case -3:
				errMsg = "-3 : Wait timeout (5초)";
				break;
			case -112:
				errMsg = "-112 : 잘못된 Group ID - 참여하지 않은 그룹(Stub)";
				break;
			case -113:
				errMsg = "-113 : 잘못된 파라미터 오류 (group_id, instance_id) (Stub)";
				break;
			case -114:
				errMsg = "-114 : 더 이상 삭제 가능한 그룹이 없음 (그룹이 하나 남은 경우)";
				break;

			case -99:
				errMsg = "-99 : Offline";
				break;

			case -100:
				errMsg = "-100 : SCONE_Proxy 연결 실패..(Stub)";
				break;
			case -101:
				errMsg = "-101 : Lock acquisition error(Stub)";
				break;
			case -102:
				errMsg = "-102 : Fail to create a thread(Stub)";
				break;
			case -103:
				errMsg = "-103 : Socket I/O error(Stub)";
				break;
			case -104:
				errMsg = "-104 : Serialization/deserializaton error(Stub)";
				break;
			case -105:
				errMsg = "-105 : Message wait timeout(Stub)";
				break;
			case -106:
				errMsg = "-106 : Message map binding error(Stub)";
				break;

			default:
				errMsg = res + " : Unknown";
			}
			LOG.error("removeGroup - " + errMsg);
			throw new ConnectException(Integer.toString(res));
		}
	}

	/**
	 * getGroupList
	 */
	public static void getGroupList(Vector pGroupList) throws IOException {
		// Static; the library fills the caller's Vector in place, and only -99 has a label, so
		// every other negative code is logged as Unknown and thrown as IOException.
		int res = 0;
		String errMsg = "";

		if (secLib == null)
			throw new IOException("-99");

		res = secLib.getGroupList(pGroupList);
		if (res < 0) {
			switch (res) {
			case -99:
				errMsg = "-99 : Off-Line";
				break;

			default:
				errMsg = res + " : Unknown";
			}
			LOG.error("getGroupList - " + errMsg + " for ");
			throw new IOException(Integer.toString(res));
		}
	}

	private Tag tag = null;
	private PeerHandler peerConnListener = null;

	/**
	 * Unsynchronized setter; peerConnNotify reads the field without a lock, so it is set before
	 * connections arrive.
	 */
	public final void setPeerConnListener(PeerHandler peerConnListener) {
		this.peerConnListener = peerConnListener;
	}

	private CodeMapper disconnListener = null;

	/**
	 * The listener receives onNtsFailure(-1) from presDisconnNotify once its threshold is reached.
	 */
	public final void setEventListener(CodeMapper disconnListener) {
		this.disconnListener = disconnListener;
	}

	private Tag presenceListener = null;
	private CountSource presenceConnListener = null;

	/**
	 * The listener receives onNtsConnected from presConnNotify after pool timestamps have been
	 * refreshed.
	 */
	public final void setAddressListener(CountSource source) {
		this.presenceConnListener = source;
	}

	// Peer의 On/Off 상태 notification.
	public int groupPeerStatusNotify(PeerInfo pinfo) {
		// Status 1 replaces the peer's cached local IP and instance id; any other status drops
		// both and refreshes the timestamp of the pool for that peer and the notified group, so
		// records from that pool, pooled or checked out, are judged against the new time by
		// isExpired and isAlive. Always returns 0 to the library.
		LOG.info("Notification : Peer on/off status - " + pinfo.getPeer_id() + "/" + pinfo.getPeer_status());
		if (pinfo.getPeer_status() == 1) {
			removePeerIp(pinfo.getPeer_id());
			updatePeerIp(pinfo.getPeer_id(), pinfo.getLocal_ip());
			removeInstanceId(pinfo.getPeer_id());
			updateInstanceId(pinfo.getPeer_id(), pinfo.getInstance_id());
			// NAT type 4 carries no mapped address worth logging, so it is skipped for that type
			// here and in peerConnNotify.
			if (pinfo.getNat_type() != 4) {
				LOG.info("Mapped (" + pinfo.getMapped_ip() + ":" + pinfo.getMapped_port() + ")");
			}
		} else {
			removePeerIp(pinfo.getPeer_id());
			removeInstanceId(pinfo.getPeer_id());
			if (connectionPools.containsKey(pinfo.getPeer_id() + separator + pinfo.getGroup_id())) {
				CountingQueue connectionPool = (CountingQueue) connectionPools
						.get(pinfo.getPeer_id() + separator + pinfo.getGroup_id());
				connectionPool.updateTimestamp();
				LOG.info("Notification : Removed all the connection with the peer (ID: " + pinfo.getPeer_id()
						+ ") & group (ID: " + pinfo.getGroup_id() + ")");
			}
		}
		return 0;
	}

	// Peer가 연결 되었을 때 호출된다.
	public int peerConnNotify(PeerInfo pinfo, int connId, char connType) {
		// Logs the incoming connection, then hands it to the handler and passes the handler's
		// return value back to the library; with no handler set it returns 0.
		if (pinfo.getNat_type() == 4) {
			LOG.info("Notification : Peer connected (ID: " + pinfo.getPeer_id() + " Type: " + (int) connType + ")");
		} else {
			LOG.info("Notification : Peer connected (ID: " + pinfo.getPeer_id() + " Type: " + (int) connType + ")("
					+ pinfo.getMapped_ip() + ":" + pinfo.getMapped_port() + ")");
		}

		if (peerConnListener != null)
			return peerConnListener.handle(pinfo, connId, connType);

		return 0;
	}

	/**
	 * Static and unsynchronized; counts nonzero presence losses other than -8 since the last
	 * listener notification.
	 */
	static private int disconnRetryCount = 0;

	// Presence와 연결이 끊어 졌을 때 호출된다.
	public int presDisconnNotify(int urgent_code) {
		// Any loss refreshes pool timestamps and empties the IP cache before the code is examined,
		// so even urgent_code 0 invalidates existing pool state.
		LOG.error("Notification : Presence disconnected : errorCode=" + urgent_code);

		this.clearConnections();
		synchronized (this.peerLock) {
			this.peerIps.clear();
		}

		if (urgent_code != 0) {
			// -8 이면 즉시, 그 외에는 20회를 넘긴 뒤에 리스너에 통보한다.
			if (urgent_code == -8 || disconnRetryCount++ > 20) {
				disconnRetryCount = 0;

				if (disconnListener != null)
					disconnListener.onNtsFailure(-1);
			}
		}

		return 0;
	}

	// 서비스 종료 때, 호출된다.
	public int terminateNotify() {
		// Same cleanup as a presence loss, without the counter or the failure listener; instance
		// ids stay cached.
		LOG.info("Notification : Termination");

		this.clearConnections();
		synchronized (this.peerLock) {
			this.peerIps.clear();
		}
		return 0;
	}

	// Presence 서버와 연결이 성공적으로 맺어 졌을 때 호출된다.
	public void presConnNotify() {
		// Timestamps are refreshed before the listener is told, so connections made before the
		// reconnect are judged against the new time when next used.
		LOG.error("Notification : Presence connected");

		this.clearConnections();

		if (presenceConnListener != null) {
			presenceConnListener.onNtsConnected();
		}
	}

	public void smsNotifyEx(String destPeerId, String srcPeerId, String time, String type, int seq) {
	}

	public void smsNotify(String destPeerId, String srcPeerId, String sms, int seq) {
	}

	public void netChangedNotify(char level) {
	}

	/**
	 * The library fills pPeerList in place; on success both caches are refreshed from it, which is
	 * how connectToPeer obtains instance ids it lacks, and cached entries for peers absent from
	 * the list are kept.
	 */
	public final void getGroupPeerList(String groupId, Vector pPeerList) throws IOException {
		int res = 0;
		String errMsg = "";

		if (secLib == null)
			throw new IOException("-99");

		res = secLib.getInstancePeerList(groupId, "YOUR_APP_ID", pPeerList);
		if (res < 0) {
			switch (res) {
			case -2:
				errMsg = "-2 : Insufficient memory (malloc error)";
				break;
			case -3:
				errMsg = "-3 : Waiting timeout (5 seconds)";
				break;
			case -99:
				errMsg = "-99 : Off-Line";
				break;

			case -100:
				errMsg = "-100 : SCONE_Proxy 연결 실패..(Stub)";
				break;
			case -101:
				errMsg = "-101 : lock 획득 실패.(Stub)";
				break;
			case -102:
				errMsg = "-102 : 쓰레드 생성실패 (Stub)";
				break;
			case -103:
				errMsg = "-103 : 소켓 IO 에러. (Stub)";
				break;
			case -104:
				errMsg = "-104 : 메세지 serialize/deserialize 실패. (Stub)";
				break;
			case -105:
				errMsg = "-105 : 응답메세지 대기 타임아웃. (Stub)";
				break;
			case -106:
				errMsg = "-106 : 메세지 맵 바인드 오류. (Stub)";
				break;
			case -110:
				errMsg = "-110 : 잘못된 PeerID - 다른 app의 peer id와 다름. (Stub)";
				break;
			case -111:
				errMsg = "-111 : 잘못된 InstanceID - 기존(initializeCore())의 instance_id와 다름. (Stub)";
				break;
			case -112:
				errMsg = "-112 : invalid groupId";
				break;

			default:
				errMsg = res + " : Unknown";
			}
			LOG.error("getGroupPeerList - " + errMsg);
			throw new IOException(Integer.toString(res));
		}

		updatePeerIps(pPeerList);
		updateInstanceIds(pPeerList);
	}

	public static void getPeerInfo(String groupId, String namespace, String token, PeerInfo peerInfo)
			throws IOException {
		// Static; fills the caller's PeerInfo in place and, unlike getGroupPeerList, does not
		// update the IP or instance id caches.
		if (secLib == null)
			throw new IOException("-99");

		int res = secLib.getPeerInfo(groupId, namespace, token, peerInfo);

		if (res < 0) {
			String errMsg;
			switch (res) {
			case -2:
				errMsg = "-2: Wait timeout (5초)";
				break;
			case -3:
				errMsg = "-3: Peer 정보 조회에 실패 (Proxy Error)";
				break;
			case -4:
				errMsg = "-4: 피어를 찾을 수 없습니다. 또는 서버에러";
				break;
			case -5:
				errMsg = "-5 : 동일 그룹이 아님";
				break;
			case -99:
				errMsg = "-99: Off-Line";
				break;

			case -101:
				errMsg = "-101 : lock 획득 실패.(Stub)";
				break;
			case -103:
				errMsg = "-103 : 소켓 IO 에러. (Stub)";
				break;
			case -104:
				errMsg = "-104 : 메세지 serialize/deserialize 실패. (Stub)";
				break;
			case -105:
				errMsg = "-105 : 응답메시지 대기 타임아웃. (Stub)";
				break;
			case -106:
				errMsg = "-106 : 메세지 맵 바인드 오류. (Stub)";
				break;
			case -110:
				errMsg = "-110 : 잘못된 PeerID - 다른 app의 peer id와 다름. (Stub)";
				break;
			case -111:
				errMsg = "-111 : 잘못된 InstanceID - 기졲(initializeCore())의 instance_id와 다름. (Stub)";
				break;
			case -112:
				errMsg = "-112 : 잘못된 group id";
				break;

			default:
				errMsg = res + " : Unknown";
			}
			LOG.error("getPeerInfo - " + errMsg);
			throw new IOException(Integer.toString(res));

		}
	}

	// 상대 peer 에 연결한다. instance id 를 모르면 그룹 피어 목록을 먼저 조회하며,
	// -6 ~ -4 실패 시 한 번 재시도한다.
	private void connectToPeer(ConnectionRecord record, int timeout, int localPort) throws ConnectException {
		// Fetches the group peer list only for its side effect of refilling the instance id cache,
		// then reads the id again; it can still be null if the peer was not listed and is passed
		// to the library as is. The library receives the record, and the conn id and type are read
		// back from it afterwards.
		String appId;
		Vector result;
		int connId;
		int retry = 0;
		String message;

		LOG.info(">>> Connecting... to " + record.getRemote_peer_id());

		result = null;

		appId = getInstanceId(record.getRemote_peer_id());
		if (appId == null || appId.isEmpty()) {
			result = new Vector();
			try {
				getGroupPeerList(record.getConnId(), result);
			} catch (IOException e) {
				LOG.error(">>> Connection Error: can't get appId");
				throw new ConnectException("Can't get AppID");
			}
		}
		appId = getInstanceId(record.getRemote_peer_id());

		if (record.getConnId() != null) {
			LOG.info("$$$연결$SCS$connect -  Group ID: " + record.getConnId() + ", App ID: " + appId + ", Peer ID: "
					+ record.getRemote_peer_id() + ", Port: " + localPort + ", Time-Out: " + timeout);
		}

		connId = secLib.connect(record.getConnId(), appId, record.getRemote_peer_id(), record);

		// Short-circuit keeps retry at 0 unless the code is -4, -5 or -6; the first such code
		// passes "retry++ <= 0" with 0 and reconnects, the second sees 1 and stops, so at most two
		// connect calls are made.
		while ((connId <= -4 && connId >= -6) && retry++ <= 0) {
			LOG.info(">>> Connection Retry(" + retry + "): " + connId);

			connId = secLib.connect(record.getConnId(), appId, record.getRemote_peer_id(), record);
		}

		if (connId < 0) {
			String errString;

			// The record is invalidated before the exception, so any holder sees isValid() false
			// for every failure code.
			record.invalidate();
			switch (connId) {
			case -2:
				errString = "-2: Incorrect Peer ID (로컬 Peer ID와 같거나 길이가 0) " + record.getRemote_peer_id();
				break;
			case -3:
				errString = "-3: Wait timeout (" + timeout + ")";
				break;
			case -4:
				errString = "-4 : Peer 정보 수신실패 (Proxy Error)";
				break;
			case -5:
				errString = "-5 : 피어를 찾을 수 없습니다. 또는 서버에러";
				break;
			case -6:
				errString = "-6: Connection Error";
				break;
			case -7:
				errString = "-7: Insufficient handles";
				break;
			case -8:
				errString = "-8 : 동일 그룹이 아님";
				break;

			case -99:
				errString = "-99: Off-Line";
				break;

			case -101:
				errString = "-101 : lock 획득 실패.(Stub)";
				break;
			case -103:
				errString = "-103 : 소켓 IO 에러. (Stub)";
				break;
			case -104:
				errString = "-104 : 메세지 serialize/deserialize 실패. (Stub)";
				break;
			case -105:
				errString = "-105 : 응답메세지 대기 타임아웃. (Stub)";
				break;
			case -106:
				errString = "-106 : 메세지 맵 바인드 오류. (Stub)";
				break;
			case -110:
				errString = "-110 : 잘못된 PeerID - 다른 app의 peer id와 다름. (Stub)";
				break;
			case -112:
				errString = "-112 : invalid groupId";
				break;
			case -113:
				errString = "-113 : D2D key 교환 실패 => 일시적인 네트워크 에러로  2~3회 retry 시도시 성공 할수 있음";
				break;
			default:
				errString = connId + " : Unknown";
			}
			message = errString;
			LOG.error(">>> Connection Error: " + message);

			throw new ConnectException(Integer.toString(connId));
		}

		LOG.info(">>> Connected...(ID: " + record.getConn_id() + ", type: " + (int) record.getConn_type() + ") to "
				+ record.getRemote_peer_id() + separator + record.getConnId());
		LOG.debug("Port : " + localPort);

		// 연결 타입 4 는 8080 포트에서만 허용한다.
		if (record.getConn_type() == 4 && localPort != 8080) {
			// The connection is already open when its type is rejected, so it is closed first; a
			// close failure is ignored so that TurnNotSupportedException is still thrown.
			try {
				closeSocket(record.getConn_id());
			} catch (IOException e) {

			}
			throw new TurnNotSupportedException();
		}

	}

	// connection으로 데이터를 전송 한다.
	// 전송한 바이트 수를 리턴하며, 실패 시는 Exception을 throw한다.
	public final int sendData2(ConnectionRecord connWrapper, byte[] bytes, int size, boolean multiHome)
			throws IOException {
		// Rejects a record expired against its pool's timestamp before calling the library; the
		// lookup creates the pool if it does not exist yet.
		int connId = connWrapper.getConn_id();
		String message;

		if (connWrapper.isExpired(getConnectionPool(
				connWrapper.getRemote_peer_id() + separator + connWrapper.getConnId()).getTimestamp())) {
			connWrapper.invalidate();
			LOG.error("Send Error(cid: " + connId + "): Already disconnected socket");
			throw new IOException("-4");
		}

		int res = secLib.send(connId, bytes, size, true, 0);
		// A result of 0 fails just like negative codes and invalidates the record, so a successful
		// return is always a positive count.
		if (res <= 0) {
			connWrapper.invalidate();

			switch (res) {
			case -1: // Invalid Connection ID
				message = "-1: 잘못된 conn_id 값 또는 Object Not Found (이미 종료되었거나 잘못된 id값임)";
				break;
			case -2:
				message = "-2: 파라미터 오류 buf_size <= 0 또는 buf_size > MAX_PACKET_SIZE(1GB)";
				break;
			case -3:
				message = "-3 : TimeOut";
				break;
			case -4:
				message = "-4: Disconnected socket";
				break;
			case -5:
				message = "-5: Socket IO error.. (send() res가 < 0 일 경우)";
				break;
			case -6:
				message = "-6: Etc error (serialize, 또는 상태 오류 등)";
				break;
			case -7:
				message = "-7 : 메모리부족";
				break;

			case -99:
				message = "-99: Off-Line";
				break;

			case 0:
				message = "0: Disconnected";
				break;
			default:
				message = res + " : Unknown";
			}

			LOG.error("Send Error(cid: " + connId + "): " + message);
			throw new IOException(Integer.toString(res));
		}

		return res;
	}

	// 주어진 Timeout 시간(ms 단위)까지 한 byte를 blocking 모드로 읽어들인다.
	// 데이터 수신 실패 시는 Exception을 throw한다.
	public final int receiveByte2(ConnectionRecord connWrapper, int timeout) throws IOException {
		int connId = connWrapper.getConn_id();
		String message;

		// Validity is checked before expiry so a record already invalidated by an earlier failure
		// throws "-4" without a pool lookup.
		if (!connWrapper.isValid()) {
			LOG.error("Recv Error(cid: " + connId + "): Already invalidated socket-1");
			throw new IOException("-4");
		}

		if (connWrapper.isExpired(getConnectionPool(
				connWrapper.getRemote_peer_id() + separator + connWrapper.getConnId()).getTimestamp())) {
			connWrapper.invalidate();
			LOG.error("Recv Error(cid: " + connId + "): Already disconnected socket-1");
			throw new IOException("-4");
		}

		int nSize = 1;
		byte[] pBuf = new byte[nSize];

		int limit = 1000;
		// Waits in 1000 ms slices: the first recv always runs, then each -3 retries while posn is
		// below timeout; with timeout 2500, posn takes 0, 1000 and 2000, giving up to four slices
		// (about 4 s), and timeout 0 allows only the first.
		int result = secLib.recv(connId, pBuf, pBuf.length, 1000);
		for (int posn = 0; result == -3 && posn < timeout; posn += limit) {
			result = secLib.recv(connId, pBuf, pBuf.length, 1000);
		}

		if (result < 0) {
			// Every negative result invalidates the record, including the -3 and -4 cases that
			// return -1 instead of throwing.
			connWrapper.invalidate();

			switch (result) {
			case -1: // Invalid Connection ID
				message = "-1: Invalid Parameter : 잘못된 conn_id 값 또는 Object Not Found (이미 종료되었거나 잘못된 id값임) 또는 buf_size <= 0";
				break;
			case -2:
				message = "-2: Insufficient memory";
				break;
			case -3:
				message = "-3: Wait timeout " + timeout;
				LOG.info("Recv Error(cid: " + connId + "): " + message);
				return -1;
			case -4:
				message = "-4: Disconnected socket";
				LOG.info("Recv Error(cid: " + connId + "): " + message);
				return -1;
			case -5:
				message = "-5: 소켓 IO 에러.. (recv() res가 < 0 일 경우)";
				break;
			case -6:
				message = "-6: Etc error (serialize, 또는 상태 오류 등)";
				break;
			case -7:
				message = "-7: Parameter error buf_size <= 0 또는 buf_size > MAX_PACKET_SIZE(1GB)";
				break;

			case -99:
				message = "-99: Off-Line";
				break;

			default:
				message = result + " : Unknown";
			}

			LOG.error("Recv Error(cid: " + connId + "): " + message);
			throw new IOException(Integer.toString(result));
		}

		// Masking turns a byte such as 0xFF into 255 instead of -1, so -1 stays reserved for the
		// timeout and disconnect returns above and valid results are 0 to 255.
		result = pBuf[0] & 0x000000FF; // 0~255 의 부호 없는 값으로 변환

		return result;
	}

	public static boolean checkRemainingData(ConnectionRecord record, byte recvBuff[], int read, int timeout) {
		// Probes with a 10-byte, 100 ms recv into recvBuff and returns false only on a -3 timeout;
		// any other result, data or error, returns true, and any bytes read are consumed, so
		// acquireConnection discards such a connection and passes a fresh 10-byte buffer to match
		// the fixed length.
		boolean recv = true;

		int connId = record.getConn_id();

		int recvRes = secLib.recv(connId, recvBuff, 10, 100);

		if (recvRes == -3) {
			recv = false;

		} else {
			LOG.info("========checkRemainingData(cid: " + connId + ",result: " + recvRes + ")============");
		}

		return recv;
	}

	// 주어진 Timeout 시간(ms 단위)까지 nSize만큼의 Data를 blocking 모드로 읽어들인다.
	// 데이터 수신 실패 시는 Exception을 throw한다.
	public final int receiveData2(ConnectionRecord connWrapper, byte[] pBuf, int nSize, int timeout)
			throws IOException {
		// Same checks and 1000 ms slicing as receiveByte2, but reads nSize bytes into pBuf and
		// returns the non-negative recv result unchanged; -1 means timeout or disconnect, with the
		// record invalidated in both cases.
		int connId = connWrapper.getConn_id();
		String message;

		if (!connWrapper.isValid())
			throw new IOException("-4");

		if (connWrapper.isExpired(getConnectionPool(
				connWrapper.getRemote_peer_id() + separator + connWrapper.getConnId()).getTimestamp())) {
			connWrapper.invalidate();
			LOG.error("Recv Error(cid: " + connId + "): Already disconnected socket-2");
			throw new IOException("-4");
		}

		int limit = 1000;
		int result = secLib.recv(connId, pBuf, nSize, 1000);

		for (int posn = 0; result == -3 && posn < timeout; posn += limit) {
			result = secLib.recv(connId, pBuf, nSize, 1000);
		}

		if (result < 0) {
			connWrapper.invalidate();

			switch (result) {
			case -1: // Invalid Connection ID
				message = "-1: Invalid Parameter : 잘못된 conn_id 값 또는 Object Not Found (이미 종료되었거나 잘못된 id값임) 또는 buf_size <= 0";
				break;
			case -2:
				message = "-2: Insufficient memory";
				break;
			case -3:
				message = "-3: Wait timeout " + timeout;
				LOG.info("Recv Error(cid: " + connId + "): " + message);
				return -1;
			case -4:
				message = "-4: Disconnected socket";
				LOG.info("Recv Error(cid: " + connId + "): " + message);
				return -1;
			case -5:
				message = "-5: Socket IO error";
				break;
			case -6:
				message = "-6: Etc error (serialize, 또는 상태 오류 등)";
				break;
			case -7:
				message = "-7: Parameter error buf_size <= 0 또는 buf_size > MAX_PACKET_SIZE(1GB)";
				break;

			case -99:
				message = "-99: Off-Line";
				break;

			default:
				message = result + " : Unknown";
			}

			LOG.error("Recv Error(cid: " + connId + "): " + message);
			throw new IOException(Integer.toString(result));
		}

		return result;
	}

	// 소켓을 닫는다. 실패 시 에러코드를 메시지로 하여 IOException 을 throw 한다.
	private static void closeSocket(int connId) throws IOException {

		// The close is logged before the result is checked, so the log line appears even when
		// close fails; every caller in this class catches and ignores the resulting IOException.
		int res = secLib.close(connId, 0);
		LOG.info("Close the Socket (ID: " + connId + ")");

		if (res < 0) {
			String errMsg;

			switch (res) {
			case -1:
				errMsg = "-1: Object Not Found (이미 종료되었거나 잘못된 id값임)";
				break;
			case -2:
				errMsg = "-2: Error in close";
				break;
			case -99:
				errMsg = "-99: Off-Line";
				break;
			default:
				errMsg = res + " : Unknown";
			}

			LOG.error("Close Error: " + errMsg);
			throw new IOException(Integer.toString(res));
		}

	}

	// 풀에서 연결을 꺼내거나, 풀의 연결 수가 10 미만이면 새로 연결한다.
	public final ConnectionRecord acquireConnection(String connId, String remotePeerId, int localPort, int emsTimeout)
			throws ConnectException {

		// The pool count tracks connections this pool opened and has not closed, idle or checked
		// out, while size() counts only idle queued ones; the loop ends only by breaking with a
		// live record or by throwing.
		ConnectionRecord connWrapper;
		String errMsg;
		boolean newConn = false;
		// Poll slice; 60000 / 5000 allows at most 12 empty polls while the pool stays full.
		int limit = 5000;

		CountingQueue connectionPool = getConnectionPool(remotePeerId + separator + connId);
		LOG.debug(" Connection - request");

		try {
			do {
				connWrapper = null;
				synchronized (connectionPool) {
					// A new connection is allowed only when nothing is idle and fewer than 10
					// exist; the count is raised here, under the pool lock and before connecting,
					// so concurrent callers cannot together pass 10.
					if ((connectionPool.size() > 0) || (connectionPool.getCount() >= 10))
						newConn = false;
					else {
						newConn = true;
						connectionPool.increment();
					}
				}

				if (newConn == true) {
					// The connId string becomes the record's group id, used both as the library's
					// group argument and in the pool key.
					connWrapper = new ConnectionRecord(connId);
					connWrapper.setRemote_peer_id(remotePeerId);

					// 상대 peer id & 로컬port로 p2p연결시도.
					connectToPeer(connWrapper, emsTimeout, localPort);

					LOG.debug(" Connection - create : " + connWrapper.getConn_id() + "("
							+ (int) connWrapper.getConn_type() + ")");

					connWrapper.touch();

					connTypes.put(remotePeerId, new Integer(connWrapper.getConn_type()));
				} else {
					// Waits only while the pool is full; if count drops below 10 after an empty
					// poll, the inner loop breaks with no record and the continue below restarts
					// the outer loop, where a new connection may now be allowed. An interrupt is
					// swallowed and treated like an empty poll.
					int wait = 0;

					while (wait < 60000) {
						try {
							connWrapper = (ConnectionRecord) connectionPool.poll(limit, TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
						}

						if (connWrapper != null)
							break;

						synchronized (connectionPool) {
							if (connectionPool.getCount() >= 10) {
								wait += limit;
								continue;
							}
						}
						break;
					}

					if (connWrapper == null) {
						if (wait >= 60000) {
							// Reached after 12 empty polls with the pool full; newConn is false on
							// this path, so the catch below leaves the count alone.
							errMsg = "Connection - Pool wait timeout(60000) in the POOL " + connectionPool.getCount();
							LOG.info(errMsg);

							throw new ConnectException("Pool wait timeout(60000)");
						} else {
							continue;
						}
					}
				}

				synchronized (connectionPool) {
					// Checks new and pooled records alike; a record that fails isAlive against the
					// pool timestamp, or a reused one with unread bytes, is closed and its slot
					// released before the loop tries again, and only a live new record or a live
					// drained reused one leaves by break.
					if (connWrapper != null) {
						if (!connWrapper.isAlive(connectionPool.getTimestamp())) {
							LOG.debug(" Connection - expired or invalidate : " + connWrapper.getConn_id()
									+ ", Type: " + (int) connWrapper.getConn_type());

							connectionPool.decrement();

							try {
								closeSocket(connWrapper.getConn_id());
							} catch (IOException e) {
							}
						} else {
							if (newConn || !checkRemainingData(connWrapper, new byte[10], 10, 100))
								break;

							LOG.debug(" Connection - recv buffer not cleared : " + connWrapper.getConn_id()
									+ ", Type: " + (int) connWrapper.getConn_type());

							connectionPool.decrement();

							try {
								closeSocket(connWrapper.getConn_id());
							} catch (IOException e) {
							}
						}
					}
				}
			} while (true);
		} catch (ConnectException e) {
			// newConn holds the last pass's decision, so a slot reserved for a failed connect is
			// given back and the count does not leak on connect errors.
			if (newConn) {
				try {
					connectionPool.decrement();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}

			throw e;
		}

		if (connWrapper != null) {
			LOG.debug(" Connection - use : " + connWrapper.getConn_id() + "(" + (int) connWrapper.getConn_type()
					+ ") in the POOL " + connectionPool.getCount());
		}

		return connWrapper;
	}

	public final void releaseConnection(ConnectionRecord connectionInfo, boolean poolUp) {
		// A null record is only logged; with poolUp false the socket is closed and the record is
		// not queued.
		if (connectionInfo == null) {
			LOG.info("ConnectionToken is Null");
			return;
		}

		if (poolUp == false) {
			try {
				closeSocket(connectionInfo.getConn_id());
			} catch (IOException e) {
			}
			return;
		}

		CountingQueue connectionPool = getConnectionPool(
				connectionInfo.getRemote_peer_id() + separator + connectionInfo.getConnId());

		LOG.debug(" Connection - return : " + connectionInfo.getConn_id() + "("
				+ (int) connectionInfo.getConn_type() + ")");

		// Under the pool lock, matching acquireConnection's count checks: an invalidated record is
		// closed and its slot released, while a valid one is touched and queued for
		// acquireConnection to poll, with a failing put only logged.
		synchronized (connectionPool) {
			if (connectionInfo.isValid() == false) {
				LOG.debug(" Connection - invalidate : " + connectionInfo.getConn_id() + ", Type: "
						+ (int) connectionInfo.getConn_type());

				connectionPool.decrement();

				try {
					closeSocket(connectionInfo.getConn_id());
				} catch (IOException e) {
				}
			} else {
				try {
					connectionInfo.touch();
					connectionPool.put(connectionInfo);
				} catch (Exception e1) {
					LOG.error(e1.getMessage(), e1);
				}
			}
		}
	}

	/**
	 * Synchronized on the manager so two threads asking for the same key get the same
	 * CountingQueue, which callers then use as a lock; pools are created lazily and kept.
	 */
	private synchronized CountingQueue getConnectionPool(String key) {
		if (!connectionPools.containsKey(key)) {
			connectionPools.put(key, new CountingQueue());
		}
		return (CountingQueue) connectionPools.get(key);
	}

	private synchronized void clearConnections() {
		// Closes no sockets and empties no queues; it only refreshes each pool's timestamp, which
		// isExpired and isAlive compare records against, and empties connTypes.
		Collection values = this.connectionPools.values();

		Iterator iterator = values.iterator();
		while (iterator.hasNext()) {
			((CountingQueue) iterator.next()).updateTimestamp();
		}

		this.connTypes.clear();
	}

	public final String resolveAddress(String peer_id) {
		String localIp;
		synchronized (this.peerLock) {
			// Returns null for a peer with no cached IP, including every peer after a presence
			// loss until the next refresh.
			localIp = (String) this.peerIps.get(peer_id);
		}
		return localIp;
	}

	private void updatePeerIp(String peer_id, String localIp) {
		synchronized (this.peerLock) {
			this.peerIps.put(peer_id, localIp);
		}
	}

	private void updatePeerIps(Vector peerInfoList) {
		Iterator it = peerInfoList.iterator();
		PeerInfo pinfo = null;
		// Holds peerLock across the whole list so readers see the batch at once; the nested lock
		// taken in updatePeerIp is reentrant.
		synchronized (this.peerLock) {
			while (it.hasNext()) {
				pinfo = (PeerInfo) it.next();
				this.peerIps.remove(pinfo.getPeer_id());
				updatePeerIp(pinfo.getPeer_id(), pinfo.getLocal_ip());
			}
		}
	}

	private void removePeerIp(String peerId) {
		synchronized (this.peerLock) {
			this.peerIps.remove(peerId);
		}
	}

	public final boolean isLocalIpPresent(String ip) {
		boolean isPresent;
		synchronized (this.peerLock) {
			// containsValue scans every cached IP, so the cost grows with the number of known
			// peers.
			isPresent = this.peerIps.containsValue(ip);
		}
		return isPresent;
	}

	private String getInstanceId(String peer_id) {
		String instanceId;
		synchronized (this.instanceLock) {
			// Null when the peer is not cached, which makes connectToPeer fetch the group peer
			// list.
			instanceId = (String) this.peerInstanceIds.get(peer_id);
		}
		return instanceId;
	}

	private void updateInstanceId(String peerId, String instanceId) {
		synchronized (this.instanceLock) {
			this.peerInstanceIds.put(peerId, instanceId);
		}
	}

	private void updateInstanceIds(Vector peerInfoList) {
		Iterator it = peerInfoList.iterator();
		PeerInfo pinfo = null;
		// Holds instanceLock across the whole list, the same way updatePeerIps holds peerLock,
		// relying on the reentrant lock in updateInstanceId.
		synchronized (this.instanceLock) {
			while (it.hasNext()) {
				pinfo = (PeerInfo) it.next();
				this.peerInstanceIds.remove(pinfo.getPeer_id());
				updateInstanceId(pinfo.getPeer_id(), pinfo.getInstance_id());
			}
		}
	}

	private void removeInstanceId(String peerId) {
		synchronized (this.instanceLock) {
			this.peerInstanceIds.remove(peerId);
		}
	}

}
