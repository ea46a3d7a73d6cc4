/*
 * Relays an AFS0800 request to a host over HTTP and turns the reply back into named fields. The
 * entry point takes the request's raw bytes, or builds them from its mapped fields with
 * SLMBASEParser. It splits them into a 303-byte header, a 381-byte header and the AFS data, then
 * puts a rebuilt 312-byte dispatch header in front of the AFS data. reformatWithAFSData fills that
 * header's fixed-width fields from the request and the time it arrived. The reply's header is
 * stripped, the two saved request headers go back in front of the reply data, and the parser maps
 * the result into the response, which is given a status code and three description fields.
 */
package com.braledex.afs.caller;

import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAAbstract;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVARequest;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAResponse;
import com.braledex.crossroads.phoenix.sockets.HTTPClient;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/*
 * Purpose	: AFS0800 host comms
 */
public class AFS0800Service extends ServerEPJAVAAbstract { 

	/**
	 * Nothing is prepared here; every value used is built inside each call to processHashMap.
	 */
	@Override
	public void initialize() throws Exception {
	}

	@Override
	public ServerEPJAVAResponse execute(ServerEPJAVARequest cr) throws Exception {
		// All work is done in one pass per request, with no state kept on the instance between
		// calls.
		return processHashMap(cr);
	}

	private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr) throws Exception {
		HashMap<String, String> hm = cr.getMappedData();
		HashMap<String, String> prop = this.getProperties();
		String tc = "AFS0800", tcResp = prop.get("AFSRESPFLD"); 
		byte[] bdat = cr.getRawData();
		// One parser is used both to build a missing request and to read the reply, so its
		// settings must suit both directions.
		SLMBASEParser parser = new SLMBASEParser(this.getOperationsLoader().getBasePath(), prop.get("APPCODE"), false, "message", "header", "body", "subBody", "I13SID", "I13DID", "I13MSTA", "E13NREC", "E13TRCD", "E13MREC", "E13SRCK", "E13USER", "E13SRCH", null, "E13RPRC", "E13RRNO", "UTF-8", null);
		// The raw bytes must hold at least 684 bytes (303 + 381), or the copies below throw before
		// anything is sent.
		if(bdat == null){
			bdat = parser.getRequest(hm, tc, cr.getServiceName(), true);
		}
		byte[] realDspHdr = new byte[312];
		byte[] wsDspHdr = new byte[303];
		System.arraycopy(bdat, 0, wsDspHdr, 0, wsDspHdr.length);
		Arrays.fill(realDspHdr, (byte)0x20);
		byte[] ebsHdr = new byte[381];
		System.arraycopy(bdat, wsDspHdr.length, ebsHdr, 0, ebsHdr.length);
		int afsPos = ebsHdr.length + wsDspHdr.length; 
		byte[] afsDat = new byte[bdat.length - afsPos];
		System.arraycopy(bdat, afsPos, afsDat, 0, afsDat.length);
		// Offset 9 plus 303 bytes ends at exactly 312, so the request header fills the dispatch
		// header from byte 9 to the end; bytes 0 to 8 stay spaces until overwritten.
		System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);
		// form complete message data (realDspHdr + afsDat) 
		byte[] mqDat = new byte[realDspHdr.length + afsDat.length];
		// The header array is changed in place and returned, so its length stays 312 and matches
		// the size already given to mqDat.
		realDspHdr = reformatWithAFSData(realDspHdr, afsDat, cr, hm);
		System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length);
		System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length);
		// The outgoing message is logged in full, header included, before any connection is tried.
		this.enqueueCommsLog(cr, true, "ASCII", mqDat);
		HTTPMessage resp = null;
		boolean isTimeout = false;
		String[] respDes = new String[3];
		HTTPClient hc = null;
		try{
			// A missing or non-numeric port or timeout property makes Integer.parseInt throw here,
			// which the catch below handles like any other failure; only the host has a default.
			hc = new HTTPClient(prop.getOrDefault("AFSMQIP", "localhost"), Integer.parseInt(prop.get("AFSMQPORT")), false, Integer.parseInt(prop.get("AFSMQCONNTIMEOUT")), Integer.parseInt(prop.get("AFSMQREADTIMEOUT")));
			hc.connect();
			HashMap<String, String> httpHeader = new HashMap<String, String>();
			httpHeader.put("Content-Length", String.valueOf(mqDat.length));
			// The body goes as a POST with its length set in the header map built just above.
			resp = hc.writeAndRead(null, cr.getServiceName(), null, httpHeader, "POST", mqDat, true, true);
		}catch(Exception ex){
			resp = null;
			// Any exception sets this flag, not only a timeout, so a refused connection or a bad
			// property also leads to the timeout status.
			isTimeout = true;
			respDes[0] = ex.toString();
			StackTraceElement[] se = ex.getStackTrace();
			// Slot 0 holds the exception text; slots 1 and 2 take stack frames 0 and 1, since j
			// runs one behind i.
			for(int i = 1, j = 0; i < respDes.length; i++, j++){
				respDes[i] = se[j].toString();
			}
		}finally{
			// Runs on both the success and the failure path, so the connection is closed whether
			// or not a reply came back.
			if(hc != null){
				hc.close();
				hc = null;
			}
		}
		
		HashMap<String, String> respHash = new HashMap<String, String>();
		// This value survives only when a reply was parsed and its status field reads 00.
		String msta = "/AA";
		if(resp != null && resp.getData().length >= realDspHdr.length){
			byte[] respDat = resp.getData();
			// The reply must start with a header of the same 312 bytes, and only what follows is
			// taken as AFS data. A reply shorter than 312 bytes is not read.
			afsDat = new byte[respDat.length - realDspHdr.length];
			System.arraycopy(respDat, realDspHdr.length, afsDat, 0, afsDat.length);
			// Only the AFS part of the reply is logged; its 312-byte header is dropped.
			this.enqueueCommsLog(cr, false, "ASCII", afsDat);
			// The reply data is framed with the request's own two headers, so the parser sees the
			// same 684-byte layout it built or received for the request.
			byte[] afsResp = new byte[wsDspHdr.length + ebsHdr.length + afsDat.length];
			System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length);
			System.arraycopy(ebsHdr, 0, afsResp, wsDspHdr.length, ebsHdr.length);
			System.arraycopy(afsDat, 0, afsResp, wsDspHdr.length + ebsHdr.length, afsDat.length);
			// write "/AA" into the header status field
			afsResp[89] = 47;
			afsResp[90] = 65;
			afsResp[91] = 65;
			// The parser reads this rebuilt message as a response for the same code and service
			// name.
			respHash = parser.getResponse(afsResp, false, tc, cr.getServiceName(), false, false, false).getHashMap();
			// The field name comes from the AFSRESPFLD property; if that is unset or the field is
			// absent, the lookup gives null and the status becomes .DPC9998.
			String respStatus = respHash.get(tcResp);
			if(respStatus == null || !respStatus.equalsIgnoreCase("00")){
				msta = ".DPC9998";
			}
		}else if(isTimeout){
			// Reached when the send or read threw.
			msta = ".DPC9992";
		}else{
			// Reached when no exception occurred but the reply was missing or shorter than the
			// 312-byte header.
			msta = ".DPC9998";
		}
		// With no parsed reply, the request's own fields are echoed back so the caller still gets
		// its data alongside the error status.
		if(respHash.size() == 0){
			respHash.putAll(cr.getMappedData());
		}
		respHash.put("message/header/I13MSTA", msta);
		// These stay null unless an exception was caught above.
		respHash.put("message/header/E13RPDS1", respDes[0]);
		respHash.put("message/header/E13RPDS2", respDes[1]);
		respHash.put("message/header/E13RPDS3", respDes[2]);
		return new ServerEPJAVAResponse(respHash, false);
	}

	@Override
	public void shutdown() throws Exception {
		
	}
	
	// fills the fixed-width fields of the dispatch header, right-aligned and padded
	public byte[] reformatWithAFSData(byte[] realDspHdr, byte[] afsDat, ServerEPJAVARequest cr, HashMap<String, String> hm){
		// Each formatter uses the default time zone, so the header's date and time follow the
		// server's local clock.
		SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
		SimpleDateFormat sdfTm = new SimpleDateFormat("SSS");
		Date dt = new Date(cr.getRequestTime());
		byte[] bdateLog = new byte[8];
		byte[] btimeLog = new byte[6];
		byte[] btisLog = new byte[3];
		byte[] brmtIp = new byte[45];
		byte[] brmtPort = new byte[5];
		byte[] brefConn = new byte[12];
		byte[] brefReq = new byte[2];
		byte[] brefNod = new byte[2];
		byte[] btrcd = new byte[10];
		byte[] bwebService = new byte[30];
		byte[] btoTime = new byte[13];
		byte[] bhtSeq = new byte[9];
		byte[] bhtTlid = new byte[10];
		byte[] bhtBsdt = new byte[6];
		byte[] bservName = new byte[30];
		byte[] bAfsRespCodePos = new byte[3];
		// Each lookup tries the field directly under body first, then the same field under
		// abcsreq.
		String strhtSeq = hm.get("message/body/TLBSEQ_journalSeq") != null ? hm.get("message/body/TLBSEQ_journalSeq") : hm.get("message/body/abcsreq/TLBSEQ_journalSeq"); 
		String strhtTlid = hm.get("message/body/TLBID_tellerID") != null ? hm.get("message/body/TLBID_tellerID") : hm.get("message/body/abcsreq/TLBID_tellerID");
		String strbsdt = hm.get("message/body/TLBTDT_transactionDate") != null ? hm.get("message/body/TLBTDT_transactionDate") : hm.get("message/body/abcsreq/TLBTDT_transactionDate"); 
		byte[] sdateLog = sdfD.format(dt).getBytes();
		byte[] stimeLog = sdfT.format(dt).getBytes();
		byte[] stisLog = sdfTm.format(dt).getBytes();
		byte[] srmtIp = cr.getRemoteIp().getBytes();
		byte[] srmtPort = cr.getRemotePort().getBytes();
		byte[] sRefConn = cr.getReference().getBytes();
		byte[] sRefReq = cr.getCount().getBytes();
		byte[] sRefNod = cr.getNode().getBytes();
		byte[] strcd = "AF0800".getBytes();
		byte[] swebService = cr.getServiceName().getBytes();
		byte[] stoTime = String.valueOf(cr.getTimeoutTime()).getBytes();
		// A missing journal sequence or transaction date becomes a single zero and a missing
		// teller becomes a single space, which after padding leaves the field all zeros or all
		// spaces.
		byte[] shtSeq = strhtSeq != null ? strhtSeq.getBytes() : new byte[]{0x30};
		byte[] shtTlid = strhtTlid != null ? strhtTlid.getBytes() : new byte[]{0x20};
		byte[] shtBsdt = strbsdt != null ? strbsdt.getBytes() : new byte[]{0x30};
		byte[] sservName = this.getInstanceName().getBytes();
		byte[] safsRespCodePos = "92".getBytes();
		Arrays.fill(bdateLog, (byte)0x30);
		Arrays.fill(btimeLog, (byte)0x30);
		Arrays.fill(btisLog, (byte)0x30);
		Arrays.fill(brmtIp, (byte)0x20);
		Arrays.fill(brmtPort, (byte)0x20);
		Arrays.fill(brefConn, (byte)0x20);
		Arrays.fill(brefReq, (byte)0x30);
		Arrays.fill(brefNod, (byte)0x30);
		Arrays.fill(btrcd, (byte)0x20);
		Arrays.fill(bwebService, (byte)0x20);
		Arrays.fill(btoTime, (byte)0x30);
		Arrays.fill(bhtSeq, (byte)0x30);
		Arrays.fill(bhtTlid, (byte)0x20);
		Arrays.fill(bhtBsdt, (byte)0x30);
		Arrays.fill(bservName, (byte)0x20);
		Arrays.fill(bAfsRespCodePos, (byte)0x20);
		// Copy length is the smaller of the value and the field, so a value longer than its field
		// keeps only its first bytes.
		int ldateLog = sdateLog.length >= bdateLog.length ? bdateLog.length : sdateLog.length;
		int ltimeLog = stimeLog.length >= btimeLog.length ? btimeLog.length : stimeLog.length;
		int ltisLog = stisLog.length >= btisLog.length ? btisLog.length : stisLog.length;
		int lrmtIp = srmtIp.length >= brmtIp.length ? brmtIp.length : srmtIp.length;
		int lrmtPort = srmtPort.length >= brmtPort.length ? brmtPort.length : srmtPort.length;
		int lrefConn = sRefConn.length >= brefConn.length ? brefConn.length : sRefConn.length;
		int lrefReq = sRefReq.length >= brefReq.length ? brefReq.length : sRefReq.length;
		int lrefNod = sRefNod.length >= brefNod.length ? brefNod.length : sRefNod.length;
		int ltrcd = strcd.length >= btrcd.length ? btrcd.length : strcd.length;
		int lwebService = swebService.length >= bwebService.length ? bwebService.length : swebService.length;
		int ltoTime = stoTime.length >= btoTime.length ? btoTime.length : stoTime.length;
		int lhtSeq = shtSeq.length >= bhtSeq.length ? bhtSeq.length : shtSeq.length;
		int lhtTlid = shtTlid.length >= bhtTlid.length ? bhtTlid.length : shtTlid.length;
		int lhtBsdt = shtBsdt.length >= bhtBsdt.length ? bhtBsdt.length : shtBsdt.length;
		int lservName = sservName.length >= bservName.length ? bservName.length : sservName.length;
		int lafsRespCodePos = safsRespCodePos.length >= bAfsRespCodePos.length ? bAfsRespCodePos.length : safsRespCodePos.length;
		// The start offset right-aligns the value inside its field; for example, a 3-byte sequence
		// "123" in the 9-byte zero-filled field starts at offset 6 and gives "000000123".
		int ddateLog = bdateLog.length - sdateLog.length;
		ddateLog = ddateLog >= 0 ? ddateLog : 0;
		int dtimeLog = btimeLog.length - stimeLog.length;
		dtimeLog = dtimeLog >= 0 ? dtimeLog : 0;
		int dtisLog = btisLog.length - stisLog.length;
		dtisLog = dtisLog >= 0 ? dtisLog : 0;
		int drmtIp = brmtIp.length - srmtIp.length;
		drmtIp = drmtIp >= 0 ? drmtIp : 0;
		int drmtPort = brmtPort.length - srmtPort.length;
		drmtPort = drmtPort >= 0 ? drmtPort : 0;
		int drefConn = brefConn.length - sRefConn.length;
		drefConn = drefConn >= 0 ? drefConn : 0;
		int drefReq = brefReq.length - sRefReq.length;
		drefReq = drefReq >= 0 ? drefReq : 0;
		int drefNod = brefNod.length - sRefNod.length;
		drefNod = drefNod >= 0 ? drefNod : 0;
		int dtrcd = btrcd.length - strcd.length;
		dtrcd = dtrcd >= 0 ? dtrcd : 0;
		int dwebService = bwebService.length - swebService.length;
		dwebService = dwebService >= 0 ? dwebService : 0;
		int dtoTime = btoTime.length - stoTime.length;
		dtoTime = dtoTime >= 0 ? dtoTime : 0;
		int dhtSeq  = bhtSeq.length - shtSeq.length;
		dhtSeq = dhtSeq >= 0 ? dhtSeq : 0;
		int dhtTlid  = bhtTlid.length - shtTlid.length;
		dhtTlid = dhtTlid >= 0 ? dhtTlid : 0;
		int dhtBsdt  = bhtBsdt.length - shtBsdt.length;
		dhtBsdt = dhtBsdt >= 0 ? dhtBsdt : 0;
		int dservName  = bservName.length - sservName.length;
		dservName = dservName >= 0 ? dservName : 0;
		int dafsRespCodePos  = bAfsRespCodePos.length - safsRespCodePos.length;
		dafsRespCodePos = dafsRespCodePos >= 0 ? dafsRespCodePos : 0;
		// Numeric fields were pre-filled with zeros and text fields with spaces, so each copy
		// leaves left padding of the right kind.
		System.arraycopy(sdateLog, 0, bdateLog, ddateLog, ldateLog);
		System.arraycopy(stimeLog, 0, btimeLog, dtimeLog, ltimeLog);
		System.arraycopy(stisLog, 0, btisLog, dtisLog, ltisLog);
		System.arraycopy(srmtIp, 0, brmtIp, drmtIp, lrmtIp);
		System.arraycopy(srmtPort, 0, brmtPort, drmtPort, lrmtPort);
		System.arraycopy(sRefConn, 0, brefConn, drefConn, lrefConn);
		System.arraycopy(sRefReq, 0, brefReq, drefReq, lrefReq);
		System.arraycopy(sRefNod, 0, brefNod, drefNod, lrefNod);
		System.arraycopy(strcd, 0, btrcd, dtrcd, ltrcd);
		System.arraycopy(swebService, 0, bwebService, dwebService, lwebService);
		System.arraycopy(stoTime, 0, btoTime, dtoTime, ltoTime);
		System.arraycopy(shtSeq, 0, bhtSeq, dhtSeq, lhtSeq);
		System.arraycopy(shtTlid, 0, bhtTlid, dhtTlid, lhtTlid);
		System.arraycopy(shtBsdt, 0, bhtBsdt, dhtBsdt, lhtBsdt);
		System.arraycopy(sservName, 0, bservName, dservName, lservName);
		System.arraycopy(safsRespCodePos, 0, bAfsRespCodePos, dafsRespCodePos, lafsRespCodePos);
		System.arraycopy(bdateLog, 0, realDspHdr, 233, bdateLog.length);
		System.arraycopy(btimeLog, 0, realDspHdr, 241, btimeLog.length);
		System.arraycopy(btisLog, 0, realDspHdr, 247, btisLog.length);
		// Fields land at fixed offsets: IP 0 to 44, port 45 to 49, reference 92 to 103, count 104
		// to 105, node 106 to 107, service name 108 to 137.
		System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length);
		System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length);
		System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length);
		System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length);
		System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length);
		// The 10-byte code field is split across the header: "AF0800" right-aligned gives four
		// spaces then AF0800, so "    A" goes to bytes 50 to 54 and "F0800" to bytes 304 to 308.
		System.arraycopy(btrcd, 0, realDspHdr, 50, 5);
		System.arraycopy(btrcd, 5, realDspHdr, 304, 5);
		System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length);
		System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length);
		System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length);
		System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length);
		System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length);
		System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length);
		// The response code position is written as " 92" into bytes 206 to 208.
		System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length);
    	// The amount and description areas are blanked with zeros and spaces no matter what the
    	// request header held there.
    	byte[] amt = new byte[18];
    	byte[] desc = new byte[40];
    	Arrays.fill(amt, (byte)0x30);
    	Arrays.fill(desc, (byte)0x20);
    	System.arraycopy(amt, 0, realDspHdr, 286, 18);
    	System.arraycopy(desc, 0, realDspHdr, 62, 10);
    	System.arraycopy(desc, 10, realDspHdr, 209, 24);
    	// The 40-byte space buffer is used in three pieces of 10, 24 and 6 bytes for bytes 62 to
    	// 71, 209 to 232 and 280 to 285.
    	System.arraycopy(desc, 34, realDspHdr, 280, 6);
		// Bytes not written here, such as 55 to 61 and 151 to 180, keep what the request header
		// put there.
		return realDspHdr;
	}
}
