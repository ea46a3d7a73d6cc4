/*
 * Relays one request to a remote HTTP endpoint and turns the reply into a response map. The
 * request's raw bytes, or bytes the parser builds from the mapped fields, are split into a
 * 303-byte header, a 381-byte header and a payload. The first header is shifted right by nine
 * bytes into a 312-byte header, reformatWithAFSData overwrites its fixed fields, and that header
 * plus the payload is posted; the 381-byte header is not sent. The reply's first 312 bytes are
 * dropped and the two saved request headers are put back in front of the reply payload for the
 * parser, after which a status, trimmed repeated entries and up to three error lines are set on
 * the returned map.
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

public class AFS1400Service extends ServerEPJAVAAbstract {

	@Override
	public void initialize() throws Exception {
	}

	/**
	 * The class has no fields of its own, so each call works only from the request and the
	 * inherited properties.
	 */
	@Override
	public ServerEPJAVAResponse execute(ServerEPJAVARequest cr) throws Exception {
		return processHashMap(cr);
	}

	private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr) throws Exception {
		// When no raw bytes arrived, E13NREC is set in this map before the parser serialises it.
		HashMap<String, String> hm = cr.getMappedData();
		HashMap<String, String> prop = this.getProperties();
		String tc = "AFS1400";
		// AFSRESPFLD holds the name of the reply field whose value decides success.
		String tcResp = prop.get("AFSRESPFLD");
		byte[] bdat = cr.getRawData();
		// The parser is built per call and serves both to build request bytes when none arrived
		// and to read the reply.
		SLMBASEParser parser = new SLMBASEParser(this.getOperationsLoader().getBasePath(), prop.get("APPCODE"), false, "message",
				"header", "body", "subBody", "I13SID", "I13DID", "I13MSTA", "E13NREC", "E13TRCD", "E13MREC",
				"E13SRCK", "E13USER", "E13SRCH", null, "E13RPRC", "E13RRNO", "UTF-8", null);
		// Raw bytes take precedence; mapped fields are serialised only when raw data is absent.
		if (bdat == null) {
			hm.put("message/header/E13NREC", "020");
			bdat = parser.getRequest(hm, tc, cr.getServiceName(), true);
		}

		byte[] realDspHdr = new byte[312];
		byte[] wsDspHdr = new byte[303];
		// Precondition: bdat must hold at least 684 bytes (303 + 381), or these copies throw
		// before anything is sent.
		System.arraycopy(bdat, 0, wsDspHdr, 0, wsDspHdr.length);
		Arrays.fill(realDspHdr, (byte) 32);

		byte[] ebsHdr = new byte[381];
		System.arraycopy(bdat, wsDspHdr.length, ebsHdr, 0, ebsHdr.length);
		int afsPos = ebsHdr.length + wsDspHdr.length;

		byte[] afsDat = new byte[bdat.length - afsPos];
		System.arraycopy(bdat, afsPos, afsDat, 0, afsDat.length);

		// Shifting by nine places the 303 bytes at 9..311, filling the 312-byte header exactly;
		// bytes 0..8 stay spaces until the IP field overwrites them.
		System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);

		// reformatWithAFSData returns the array it is given, so the header is still 312 bytes when
		// copied in.
		byte[] mqDat = new byte[realDspHdr.length + afsDat.length];

		// Must follow the shift above; in the reverse order the copied request header would
		// overwrite the fields.
		realDspHdr = this.reformatWithAFSData(realDspHdr, afsDat, cr, hm);
		System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length);
		System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length);

		// Logs the exact bytes that are posted.
		this.enqueueCommsLog(cr, true, "ASCII", mqDat);

		HTTPMessage resp = null;
		boolean isTimeout = false;
		String[] respDes = new String[3];
		HTTPClient hc = null;
		try {
			// Host defaults to localhost; a missing or non-numeric port or timeout property throws
			// NumberFormatException inside the try and is handled like any other failure.
			hc = new HTTPClient(prop.getOrDefault("AFSMQIP", "localhost"), Integer.parseInt(prop.get("AFSMQPORT")),
					false, Integer.parseInt(prop.get("AFSMQCONNTIMEOUT")), Integer.parseInt(prop.get("AFSMQREADTIMEOUT")));
			hc.connect();
			HashMap<String, String> httpHeader = new HashMap<String, String>();
			httpHeader.put("Content-Length", String.valueOf(mqDat.length));
			resp = hc.writeAndRead(null, cr.getServiceName(), null, httpHeader, "POST", mqDat, true, true);
		} catch (Exception ex) {
			resp = null;
			// Set for every exception, not only timeouts, so a refused connection also yields
			// .DPC9992.
			isTimeout = true;
			respDes[0] = ex.toString();
			StackTraceElement[] se = ex.getStackTrace();
			// i runs 1..2 while j runs 0..1, so the three slots hold the exception text and its
			// top two stack frames.
			for (int i = 1, j = 0; i < respDes.length; i++, j++) {
				respDes[i] = se[j].toString();
			}
		} finally {
			// Runs after success and failure alike, so the connection is closed in both cases.
			if (hc != null) {
				hc.close();
				hc = null;
			}
		}
		HashMap<String, String> respHash = new HashMap<String, String>();
		// Kept only when a reply is parsed and its status field reads 00 in any letter case.
		String msta = "/AA";

		// A reply shorter than the 312-byte header is treated as unusable and is not parsed.
		if (resp != null && resp.getData().length >= realDspHdr.length) {
			byte[] respDat = resp.getData();

			// Example: a 500-byte reply gives a 188-byte payload taken from offset 312.
			afsDat = new byte[respDat.length - realDspHdr.length];
			System.arraycopy(respDat, realDspHdr.length, afsDat, 0, afsDat.length);
			this.enqueueCommsLog(cr, false, "ASCII", afsDat);

			// Request headers plus reply payload give the parser the same layout as an inbound
			// request; the reply's own header is discarded.
			byte[] afsResp = new byte[wsDspHdr.length + ebsHdr.length + afsDat.length];
			System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length);
			System.arraycopy(ebsHdr, 0, afsResp, wsDspHdr.length, ebsHdr.length);
			System.arraycopy(afsDat, 0, afsResp, wsDspHdr.length + ebsHdr.length, afsDat.length);

			// Writes the ASCII text /AA into bytes 89..91, which fall inside the copied 303-byte
			// request header.
			afsResp[89] = 0x2f;
			afsResp[90] = 0x41;
			afsResp[91] = 0x41;

			respHash = parser.getResponse(afsResp, false, tc, cr.getServiceName(), true, false, false).getHashMap();
			String respStatus = respHash.get(tcResp);
			// The empty branch keeps /AA; a missing status field or any other value gives
			// .DPC9998.
			if (respStatus != null && respStatus.equalsIgnoreCase("00")) {
			} else {
				msta = ".DPC9998";
			}
		} else if (isTimeout) {
			// No reply because an exception was caught.
			msta = ".DPC9992";
		} else {
			// A null or too-short reply without an exception.
			msta = ".DPC9998";
		}
		try {
			String noOfTrans = respHash.get("message/body/T7RQNOTX_reqNoOfTrans");
			// A value that fails to parse throws, and the empty catch then skips both the trimming
			// and the E13NREC update. A missing field in a parsed reply stores null in
			// E13NREC.
			if (noOfTrans != null && noOfTrans.trim().length() > 0) {
				// Example: T7RQNOTX of 3 gives rec 2, so a key ending _@4 is removed while
				// _@0.._@2 stay; a value of 0 gives rec -1 and every subBody key is removed.
				int rec = Integer.parseInt(noOfTrans.trim()) - 1;
				int idx = -1, occ = -1;
				// Iterates over a copy of the key set so removals do not cause
				// ConcurrentModificationException on the HashMap.
				for (String k : respHash.keySet().toArray(new String[0])) {
					if (k.startsWith("message/body/subBody")) {
						// A non-numeric suffix after _@ throws, is caught below, and leaves the
						// remaining keys unchecked.
						occ = k.indexOf("_@");
						if (occ >= 0)
							idx = Integer.valueOf(k.substring(occ + 2));
						else {
							// Keys without an occurrence suffix get -1, so they are removed only
							// when rec is -1.
							idx = -1;
						}
						if (idx > rec) {
							respHash.remove(k);
						} else if (rec == -1) {
							respHash.remove(k);
						}
					}
				}
			}
			// With no reply nothing is put, so the request's fields are echoed below.
			if (respHash.size() > 0)
				respHash.put("message/header/E13NREC", noOfTrans);
		} catch (Exception e) {
		}

		// A parsed reply that yields an empty map is echoed from the request in the same way.
		if (respHash.size() == 0) {
			respHash.putAll(cr.getMappedData());
		}

		// Overwrites any I13MSTA that came from the reply or the request.
		respHash.put("message/header/I13MSTA", msta);

		// Without an exception these slots are null, so the three keys carry null values.
		respHash.put("message/header/E13RPDS1", respDes[0]);
		respHash.put("message/header/E13RPDS2", respDes[1]);
		respHash.put("message/header/E13RPDS3", respDes[2]);
		return new ServerEPJAVAResponse(respHash, false);
	}

	@Override
	public void shutdown() throws Exception {
	}

	/**
	 * Writes into and returns the array it receives. Bytes it never touches (55..61, 72..91,
	 * 151..180, 309..311) keep the shifted request header.
	 */
	public byte[] reformatWithAFSData(byte[] realDspHdr, byte[] afsDat, ServerEPJAVARequest cr, HashMap<String, String> hm) {
		/*
		 * Fills the fixed-width header fields: request date, time and
		 * milliseconds, remote IP and port, connection reference, request
		 * counter, cluster node, transaction code, service, timeout, journal
		 * sequence, teller ID, business date, instance name and the AFS
		 * response code position.
		 */
		SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
		SimpleDateFormat sdfTm = new SimpleDateFormat("SSS");
		// Formatters are local to each call and use the default time zone.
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

		// Each lookup prefers the message/body key and falls back to message/body/abcsreq.
		String strhtSeq = (hm.get("message/body/TLBSEQ_journalSeq") != null) ? hm.get("message/body/TLBSEQ_journalSeq") : hm.get("message/body/abcsreq/TLBSEQ_journalSeq");
		String strhtTlid = (hm.get("message/body/TLBID_tellerID") != null) ? hm.get("message/body/TLBID_tellerID") : hm.get("message/body/abcsreq/TLBID_tellerID");
		String strbsdt = (hm.get("message/body/TLBTDT_transactionDate") != null) ? hm.get("message/body/TLBTDT_transactionDate") : hm.get("message/body/abcsreq/TLBTDT_transactionDate");
		
		// getBytes() without a charset uses the platform default encoding, so field widths count
		// encoded bytes.
		byte[] sdateLog = sdfD.format(dt).getBytes();
		byte[] stimeLog = sdfT.format(dt).getBytes();
		byte[] stisLog = sdfTm.format(dt).getBytes();

		byte[] srmtIp = cr.getRemoteIp().getBytes();
		byte[] srmtPort = cr.getRemotePort().getBytes();
		byte[] sRefConn = cr.getReference().getBytes();
		byte[] sRefReq = cr.getCount().getBytes();
		byte[] sRefNod = cr.getNode().getBytes();
		byte[] strcd = "AF1400".getBytes();
		byte[] swebService = cr.getServiceName().getBytes();
		byte[] stoTime = String.valueOf(cr.getTimeoutTime()).getBytes();
		// A missing sequence becomes one '0' that the zero padding turns into all zeros; a missing
		// teller ends as all spaces and a missing date as all zeros.
		byte[] shtSeq = (strhtSeq != null) ? strhtSeq.getBytes() : new byte[] { 0x30 };
		byte[] shtTlid = (strhtTlid != null) ? strhtTlid.getBytes() : new byte[] { 0x20 };
		byte[] shtBsdt = (strbsdt != null) ? strbsdt.getBytes() : new byte[] { 0x30 }; 
		byte[] sservName = this.getInstanceName().getBytes();
		byte[] safsRespCodePos = "58".getBytes();

		// Numeric fields pad with '0' (0x30), text fields with space (0x20).
		Arrays.fill(bdateLog, (byte) 0x30);
		Arrays.fill(btimeLog, (byte) 0x30);
		Arrays.fill(btisLog, (byte) 0x30);

		Arrays.fill(brmtIp, (byte) 0x20);
		Arrays.fill(brmtPort, (byte) 0x20);
		Arrays.fill(brefConn, (byte) 0x20);
		Arrays.fill(brefReq, (byte) 0x30);
		Arrays.fill(brefNod, (byte) 0x30);
		Arrays.fill(btrcd, (byte) 0x20);
		Arrays.fill(bwebService, (byte) 0x20);
		Arrays.fill(btoTime, (byte) 0x30);
		Arrays.fill(bhtSeq, (byte) 0x30);
		Arrays.fill(bhtTlid, (byte) 0x20);
		Arrays.fill(bhtBsdt, (byte) 0x30); 
		Arrays.fill(bservName, (byte) 0x20);
		Arrays.fill(bAfsRespCodePos, (byte) 0x20);

		// Each length is the smaller of source and field width; a longer value keeps its leading
		// bytes and loses the rest.
		int ldateLog = (sdateLog.length >= bdateLog.length) ? bdateLog.length : sdateLog.length;
		int ltimeLog = (stimeLog.length >= btimeLog.length) ? btimeLog.length : stimeLog.length;
		int ltisLog = (stisLog.length >= btisLog.length) ? btisLog.length : stisLog.length;
		int lrmtIp = (srmtIp.length >= brmtIp.length) ? brmtIp.length : srmtIp.length;
		int lrmtPort = (srmtPort.length >= brmtPort.length) ? brmtPort.length : srmtPort.length;
		int lrefConn = (sRefConn.length >= brefConn.length) ? brefConn.length : sRefConn.length;
		int lrefReq = (sRefReq.length >= brefReq.length) ? brefReq.length : sRefReq.length;
		int lrefNod = (sRefNod.length >= brefNod.length) ? brefNod.length : sRefNod.length;
		int ltrcd = (strcd.length >= btrcd.length) ? btrcd.length : strcd.length;
		int lwebService = (swebService.length >= bwebService.length) ? bwebService.length : swebService.length;
		int ltoTime = (stoTime.length >= btoTime.length) ? btoTime.length : stoTime.length;
		int lhtSeq = (shtSeq.length >= bhtSeq.length) ? bhtSeq.length : shtSeq.length;
		int lhtTlid = (shtTlid.length >= bhtTlid.length) ? bhtTlid.length : shtTlid.length;
		int lhtBsdt = (shtBsdt.length >= bhtBsdt.length) ? bhtBsdt.length : shtBsdt.length; 
		int lservName = (sservName.length >= bservName.length) ? bservName.length : sservName.length;
		int lafsRespCodePos = (safsRespCodePos.length >= bAfsRespCodePos.length) ? bAfsRespCodePos.length : safsRespCodePos.length;

		// Each offset is field width minus source length, floored at 0, so shorter values are
		// right-aligned: port 8080 in five spaces becomes " 8080", sequence 123 in nine zeros
		// becomes 000000123.
		int ddateLog = ((ddateLog = (bdateLog.length - sdateLog.length)) >= 0) ? ddateLog : 0;
		int dtimeLog = ((dtimeLog = (btimeLog.length - stimeLog.length)) >= 0) ? dtimeLog : 0;
		int dtisLog = ((dtisLog = (btisLog.length - stisLog.length)) >= 0) ? dtisLog : 0;
		int drmtIp = ((drmtIp = (brmtIp.length - srmtIp.length)) >= 0) ? drmtIp : 0;
		int drmtPort = ((drmtPort = (brmtPort.length - srmtPort.length)) >= 0) ? drmtPort : 0;
		int drefConn = ((drefConn = (brefConn.length - sRefConn.length)) >= 0) ? drefConn : 0;
		int drefReq = ((drefReq = (brefReq.length - sRefReq.length)) >= 0) ? drefReq : 0;
		int drefNod = ((drefNod = (brefNod.length - sRefNod.length)) >= 0) ? drefNod : 0;
		int dtrcd = ((dtrcd = (btrcd.length - strcd.length)) >= 0) ? dtrcd : 0;
		int dwebService = ((dwebService = (bwebService.length - swebService.length)) >= 0) ? dwebService : 0;
		int dtoTime = ((dtoTime = (btoTime.length - stoTime.length)) >= 0) ? dtoTime : 0;
		int dhtSeq = ((dhtSeq = (bhtSeq.length - shtSeq.length)) >= 0) ? dhtSeq : 0;
		int dhtTlid = ((dhtTlid = (bhtTlid.length - shtTlid.length)) >= 0) ? dhtTlid : 0;
		int dhtBsdt = ((dhtBsdt = (bhtBsdt.length - shtBsdt.length)) >= 0) ? dhtBsdt : 0;
		int dservName = ((dservName = (bservName.length - sservName.length)) >= 0) ? dservName : 0;
		int dafsRespCodePos = ((dafsRespCodePos = (bAfsRespCodePos.length - safsRespCodePos.length)) >= 0) ? dafsRespCodePos : 0;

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
		// The IP field covers 0..44, overwriting the nine leading spaces and the first 36 shifted
		// header bytes.
		System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length);
		System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length);
		System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length);
		System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length);
		System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length);
		// AF1400 in the 10-byte space field is "    AF1400"; its first five bytes go to 50..54 and
		// F1400 to 304..308.
		System.arraycopy(btrcd, 0, realDspHdr, 50, 5);
		System.arraycopy(btrcd, 5, realDspHdr, 304, 5);
		System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length);
		System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length);
		System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length);
		System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length);
		System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length); 
		System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length);
		// 58 right-aligned in three spaces gives " 58" at 206..208.
		System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length);

		/*
		 * Zero-filled amount (286:303) and blank description fields
		 * (62:71, 209:232, 280:285)
		 */
		byte[] amt = new byte[18];
		byte[] desc = new byte[40];

		Arrays.fill(amt, (byte) 0x30);
		Arrays.fill(desc, (byte) 0x20);

		// These ranges overlap none of the fields written above, so only shifted request header
		// bytes are replaced.
		System.arraycopy(amt, 0, realDspHdr, 286, 18);

		System.arraycopy(desc, 0, realDspHdr, 62, 10);
		System.arraycopy(desc, 10, realDspHdr, 209, 24);
		// The three slices use 10 + 24 + 6 bytes, all 40 of desc.
		System.arraycopy(desc, 34, realDspHdr, 280, 6);
		return realDspHdr;
	}

}
