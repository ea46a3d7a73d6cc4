/*
 * Forwards one AFS0330 request over HTTP to the host and port set in the AFSMQIP and AFSMQPORT
 * properties, and turns the reply into a response map. processHashMap takes the request bytes,
 * either supplied raw or built from the mapped data by SLMBASEParser. It cuts them into a 303-byte
 * header, a 381-byte header and a body, then sends a 312-byte header rebuilt by
 * reformatWithAFSData followed by the body. The reply's first 312 bytes are dropped and the two
 * saved headers are put back in front of its body, so the same parser can read it. The outcome
 * becomes a status in message/header/I13MSTA, with exception text in E13RPDS1 to E13RPDS3.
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

/**
 * The class has no fields, so each call to execute builds its own parser, client and buffers.
 */
public class AFS0330Service extends ServerEPJAVAAbstract{
	
	@Override
	public void initialize() throws Exception {		
		
	}

	@Override
	public ServerEPJAVAResponse execute(ServerEPJAVARequest cr) throws Exception {
		
		return processHashMap(cr);
		
	}

	/**
	 * Returns a response on every path that does not throw: either the parsed reply or the
	 * request's own mapped data, stamped with the status and description fields.
	 */
	private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr) throws Exception {
		
		HashMap<String, String> hm = cr.getMappedData();
		HashMap<String, String> prop = getProperties();
		String tc = "AFS0330";
		// tcResp names the reply field whose value must equal "00", ignoring case, for the call to
		// count as a success.
		String tcResp = prop.get("AFSRESPFLD");
		
		
		byte[] bdat = cr.getRawData();
		// The parser is also needed to read the response, so it is built even when raw data is supplied
		SLMBASEParser parser = new SLMBASEParser(getOperationsLoader().getBasePath(), prop.get("APPCODE"), false,
				"message", "header", "body", "subBody", "I13SID", "I13DID", "I13MSTA", "E13NREC",
				"E13TRCD", "E13MREC", "E13SRCK",
				"E13USER", "E13SRCH", null, "E13RPRC", "E13RRNO", "UTF-8", null);
		// When the caller already sent raw bytes, they are used as they are, and the mapped data
		// only feeds the header fields and the fallback response.
		if(bdat == null){
			bdat = parser.getRequest(hm, tc, cr.getServiceName(), true);
		}
		
		
		// bdat must be at least 684 bytes (303 + 381), otherwise the copies below throw before
		// anything is sent.
		byte[] realDspHdr = new byte[312];
		byte[] wsDspHdr = new byte[303];
		
		System.arraycopy(bdat, 0, wsDspHdr, 0, wsDspHdr.length);
		
		Arrays.fill(realDspHdr, (byte) 0x20);
		
		byte[] ebsHdr = new byte[381];
		// The 381-byte block right after the first header is kept aside and is not sent; it is
		// only put back when the reply is rebuilt.
		System.arraycopy(bdat, wsDspHdr.length, ebsHdr, 0, ebsHdr.length);
		
		// For example, a 1,000-byte request gives afsPos 684 and a 316-byte body.
		int afsPos = ebsHdr.length + wsDspHdr.length;
		byte[] afsDat = new byte[bdat.length - afsPos];
		System.arraycopy(bdat, afsPos, afsDat, 0, afsDat.length);
		
		// The 303-byte header is shifted right by 9 bytes and fills offsets 9 to 311;
		// reformatWithAFSData then overwrites fixed ranges inside it.
		System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);
		
		// Sizing the buffer before reformatting holds because reformatWithAFSData writes into the
		// same 312-byte array and returns it without changing its length.
		byte[] mqDat = new byte[realDspHdr.length + afsDat.length];
		
		realDspHdr = reformatWithAFSData(realDspHdr, afsDat, cr, hm);
		
		System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length);
		
		System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length);
		
		enqueueCommsLog(cr, true , "ASCII", mqDat);
		
		HTTPMessage resp = null;
		
		boolean isTimeout = false;
		
		String[] respDes = new String[3];
		
		HTTPClient hc = null;
		
		try{
			// Client
			hc = new HTTPClient(prop.getOrDefault("AFSMQIP", "localhost"), 
					Integer.parseInt(prop.get("AFSMQPORT")), false,
					Integer.parseInt(prop.get("AFSMQCONNTIMEOUT")), 
					Integer.parseInt(prop.get("AFSMQREADTIMEOUT")));
			hc.connect();
			
			HashMap<String, String> httpHeader = new HashMap<>();
			
			// Content-Length is set by hand from the assembled message, which is sent with POST.
			httpHeader.put("Content-Length", String.valueOf(mqDat.length));
			
			resp = hc.writeAndRead(null, cr.getServiceName(), null, httpHeader, "POST", mqDat, true, true);
			
		}catch (Exception ex){
			resp = null;
			// Any exception counts as a timeout and maps to .DPC9992. A null or short reply
			// without an exception maps to .DPC9998.
			isTimeout = true;
			
			// respDes keeps the exception text and its first two stack frames; on paths without an
			// exception, all three entries stay null.
			respDes[0] = ex.toString();
			
			StackTraceElement[] se = ex.getStackTrace();
			
			for(int i=1, j=0; i<respDes.length; i++, j++)
				respDes[i] = se[j].toString();
			
			
		}finally {
			// The client is closed on every path, including after a failed connect or read.
			if (hc != null) {
				hc.close();
				hc = null;
			}
		}
		
		HashMap<String, String> respHash = new HashMap<>();
		String msta = "/AA";
		
		// A reply of exactly 312 bytes passes this check and yields an empty body.
		if(resp != null && resp.getData().length >= realDspHdr.length){
			byte[] respDat = resp.getData();
			
			// The reply is expected to begin with the same 312-byte header, which is dropped here.
			// A shorter reply is not read and maps to .DPC9998.
			afsDat = new byte[respDat.length - realDspHdr.length];
			
			System.arraycopy(respDat, realDspHdr.length, afsDat, 0, afsDat.length);
			
			enqueueCommsLog(cr, false , "ASCII", afsDat);
			
			// Rebuilding the reply with the request's own 303- and 381-byte headers gives it the
			// request's layout, so parser.getResponse can read it with the AFS0330 definitions.
			byte[] afsResp = new byte[wsDspHdr.length + ebsHdr.length + afsDat.length];
			
			System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length);
			System.arraycopy(ebsHdr, 0, afsResp, wsDspHdr.length, ebsHdr.length);
			System.arraycopy(afsDat, 0, afsResp, wsDspHdr.length + ebsHdr.length, afsDat.length);
			
			// Three bytes at offsets 89 to 91 of the first header are overwritten with fixed
			// values before parsing.
			afsResp[89] = 0x2F;
			afsResp[90] = 0x41;
			afsResp[91] = 0x41;
			
			respHash = parser.getResponse(afsResp, false, tc, cr.getServiceName(), false, false, false).getHashMap();
			
			String respStatus = respHash.get(tcResp);
			
			// For example, a status of "00" keeps "/AA", while "01" or a missing field gives
			// ".DPC9998".
			if(respStatus == null || !respStatus.equalsIgnoreCase("00")){
				msta = ".DPC9998";
			}
			
		}else{
			
			if(isTimeout){
				msta = ".DPC9992";
			}else{
				msta = ".DPC9998";
			}
		}
		
		// When nothing was parsed, either because there was no usable reply or because the parse
		// returned an empty map, the caller's own mapped data is echoed back so the status fields
		// have a map to go in.
		if(respHash.size() == 0)
			respHash.putAll(cr.getMappedData());
		
		// All four keys are written on every path and replace any values from the parsed reply;
		// after a call with no exception, the three description fields are null.
		respHash.put("message/header/I13MSTA", msta);
		respHash.put("message/header/E13RPDS1", respDes[0]);
		respHash.put("message/header/E13RPDS2", respDes[1]);
		respHash.put("message/header/E13RPDS3", respDes[2]);
		
		return new ServerEPJAVAResponse(respHash, false);
	}

	@Override
	public void shutdown() throws Exception {
		
		
		
	}
	
	/**
	 * Writes request metadata into fixed ranges of realDspHdr in place and returns the same array;
	 * it needs realDspHdr to be at least 312 bytes and does not read afsDat. Each value is turned
	 * into bytes and placed in a buffer of its field width, pre-filled with 0x30 or 0x20. A
	 * shorter value is right-aligned and a longer one is cut to its leading bytes; the buffer is
	 * then copied to its offset.
	 */
	public byte[] reformatWithAFSData(byte[] realDspHdr, byte[] afsDat, ServerEPJAVARequest cr, HashMap<String, String> hm){
		
		SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
		SimpleDateFormat sdfTm = new SimpleDateFormat("SSS");
		
		// getRequestTime is taken as milliseconds since the epoch, and the three formats give the
		// date, the time and the milliseconds in the default time zone.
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
		
		// Each of these three values is looked up under message/body first, and under
		// message/body/abcsreq only when the first key is missing.
		String strhtSeq = hm.get("message/body/TLBSEQ_journalSeq")!=null?hm.get("message/body/TLBSEQ_journalSeq"):hm.get("message/body/abcsreq/TLBSEQ_journalSeq");
		String strhtTlid = hm.get("message/body/TLBID_tellerID")!=null?hm.get("message/body/TLBID_tellerID"):hm.get("message/body/abcsreq/TLBID_tellerID");
		String strbsdt = hm.get("message/body/TLBTDT_transactionDate")!=null?hm.get("message/body/TLBTDT_transactionDate"):hm.get("message/body/abcsreq/TLBTDT_transactionDate");
		
		byte[] sdateLog = sdfD.format(dt).getBytes();
		byte[] stimeLog = sdfT.format(dt).getBytes();
		byte[] stisLog = sdfTm.format(dt).getBytes();
		byte[] srmtIp = cr.getRemoteIp().getBytes();
		byte[] srmtPort = cr.getRemotePort().getBytes();
		byte[] sRefConn = cr.getReference().getBytes();
		byte[] sRefReq = cr.getCount().getBytes();
		byte[] sRefNod = cr.getNode().getBytes();
		byte[] strcd = "AF0330".getBytes();
		byte[] swebService = cr.getServiceName().getBytes();
		byte[] stoTime = String.valueOf(cr.getTimeoutTime()).getBytes();
		// A missing value becomes one byte equal to its field's fill, so the field ends up
		// entirely padding.
		byte[] shtSeq = strhtSeq!=null?strhtSeq.getBytes():new byte[]{0x30};
		byte[] shtTlid = strhtTlid!=null?strhtTlid.getBytes():new byte[]{0x20};
		byte[] shtBsdt = strbsdt!=null?strbsdt.getBytes():new byte[]{0x30};
		byte[] sservName = getInstanceName().getBytes();
		byte[] safsRespCodePos = "80".getBytes();
		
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
		
		int ldateLog = sdateLog.length >= bdateLog.length?bdateLog.length:sdateLog.length;
		int ltimeLog = stimeLog.length >= btimeLog.length?btimeLog.length:stimeLog.length;
		int ltisLog = stisLog.length >= btisLog.length?btisLog.length:stisLog.length;
		int lrmtIp = srmtIp.length >= brmtIp.length?brmtIp.length:srmtIp.length;
		int lrmtPort = srmtPort.length >= brmtPort.length?brmtPort.length:srmtPort.length;
		int lrefConn = sRefConn.length >= brefConn.length?brefConn.length:sRefConn.length;
		int lrefReq = sRefReq.length >= brefReq.length?brefReq.length:sRefReq.length;
		int lrefNod = sRefNod.length >= brefNod.length?brefNod.length:sRefNod.length;
		int ltrcd = strcd.length >= btrcd.length?btrcd.length:strcd.length;
		int lwebService = swebService.length >= bwebService.length?bwebService.length:swebService.length;
		int ltoTime = stoTime.length >= btoTime.length?btoTime.length:stoTime.length;
		int lhtSeq = shtSeq.length >= bhtSeq.length?bhtSeq.length:shtSeq.length;
		int lhtTlid = shtTlid.length >= bhtTlid.length?bhtTlid.length:shtTlid.length;
		int lhtBsdt = shtBsdt.length >= bhtBsdt.length?bhtBsdt.length:shtBsdt.length;
		int lservName = sservName.length >= bservName.length?bservName.length:sservName.length;
		int lafsRespCodePos = safsRespCodePos.length >= bAfsRespCodePos.length?bAfsRespCodePos.length:safsRespCodePos.length;
		
		// Each d value is the left padding, clamped at zero. For example, a remote port of "8080"
		// gives lrmtPort 4 and drmtPort 1, so one pad byte comes before the digits. A 40-byte
		// service name gives dwebService 0 and lwebService 30, keeping its first 30 bytes.
		int ddateLog = bdateLog.length - sdateLog.length;
			ddateLog = ddateLog >= 0?ddateLog:0;
		int dtimeLog = btimeLog.length - stimeLog.length;
			dtimeLog = dtimeLog >= 0?dtimeLog:0;
		int dtisLog = btisLog.length - stisLog.length;
			dtisLog = dtisLog >= 0?dtisLog:0;
		int drmtIp = brmtIp.length - srmtIp.length;
			drmtIp = drmtIp >= 0?drmtIp:0;
		int drmtPort = brmtPort.length - srmtPort.length;
			drmtPort = drmtPort >= 0?drmtPort:0;
		int drefConn = brefConn.length - sRefConn.length;
			drefConn = drefConn >= 0?drefConn:0;
		int drefReq = brefReq.length - sRefReq.length;
			drefReq = drefReq >= 0?drefReq:0;
		int drefNod = brefNod.length - sRefNod.length;
			drefNod = drefNod >= 0?drefNod:0;
		int dtrcd = btrcd.length - strcd.length;
			dtrcd = dtrcd >= 0?dtrcd:0;
		int dwebService = bwebService.length - swebService.length;
			dwebService = dwebService >= 0?dwebService:0;
		int dtoTime = btoTime.length - stoTime.length;
			dtoTime = dtoTime >= 0?dtoTime:0;
		int dhtSeq = bhtSeq.length - shtSeq.length;
			dhtSeq = dhtSeq >= 0?dhtSeq:0;
		int dhtTlid = bhtTlid.length - shtTlid.length;
			dhtTlid = dhtTlid >= 0?dhtTlid:0;
		int dhtBsdt = bhtBsdt.length - shtBsdt.length;
			dhtBsdt = dhtBsdt >= 0?dhtBsdt:0;
		int dservName = bservName.length - sservName.length;
			dservName = dservName >= 0?dservName:0;
		int dafsRespCodePos = bAfsRespCodePos.length - safsRespCodePos.length; 
			dafsRespCodePos = dafsRespCodePos >= 0?dafsRespCodePos:0;
		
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
		System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length);
		System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length);
		System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length);
		System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length);
		System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length);
		// The 10-byte code field is split in two. btrcd holds four pad bytes followed by "AF0330",
		// so offsets 50 to 54 get the pads and "A", and offsets 304 to 308 get "F0330".
		System.arraycopy(btrcd, 0, realDspHdr, 50, 5);
		System.arraycopy(btrcd, 5, realDspHdr, 304, 5);
		System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length);
		System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length);
		System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length);
		System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length);
		System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length);
		System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length);
		// "80" right-aligned in 3 bytes gives one pad byte followed by "80" at offsets 206 to 208.
		System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length);
		
		byte[] amt = new byte[18];
		byte[] desc = new byte[40];
		Arrays.fill(amt, (byte)0x30);
		Arrays.fill(desc, (byte)0x20);
		// A fixed 18-byte fill goes to offsets 286 to 303, and 40 bytes of padding are spread over
		// offsets 62 to 71, 209 to 232 and 280 to 285; none of these ranges receive request data.
		System.arraycopy(amt, 0, realDspHdr, 286, 18);
		System.arraycopy(desc, 0, realDspHdr, 62, 10);
		System.arraycopy(desc, 10, realDspHdr, 209, 24);
		System.arraycopy(desc, 34, realDspHdr, 280, 6);
		
		return realDspHdr;
	}

}
