/*
 * Relays an AFS2300 request to the host and port given by the AFSMQIP and AFSMQPORT properties,
 * and turns the reply into a field map. execute hands the request to processHashMap, which takes
 * the raw bytes or builds them with the parser from the mapped fields. It splits off a 303-byte
 * leading header and a 420-byte second header, and sends the rest behind a new 312-byte header
 * filled in by reformatWithAFSData. The reply loses its first 312 bytes, the two saved headers go
 * back in front of it, and the parser maps the result. A status in message/header/I13MSTA, plus
 * exception text when the call fails, tells the caller how the round trip went.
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
 * Endpoint class with no fields: initialize and shutdown do nothing, and each request is handled
 * entirely within locals of processHashMap.
 */
public class AFS2300Service extends ServerEPJAVAAbstract {

	@Override
	public void initialize() throws Exception {
	}

	@Override
	public ServerEPJAVAResponse execute(ServerEPJAVARequest cr) throws Exception {
		return processHashMap(cr);
	}

	private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr) throws Exception {
		HashMap<String, String> hm = cr.getMappedData();
		HashMap<String, String> prop = this.getProperties();
		
		String tc = "AFS2300";
		// Name of the reply field whose value must be 00 for the call to count as successful.
		String tcResp = prop.get("AFSRESPFLD");

		byte[] bdat = cr.getRawData();


		// The parser is rebuilt on every call from the operations base path and the APPCODE
		// property; it builds the outgoing bytes when needed and maps the rebuilt reply back to
		// fields.
		SLMBASEParser parser = new SLMBASEParser(this.getOperationsLoader().getBasePath(), prop.get("APPCODE"), false, "message",
				"header", "body", "subBody", null, null, null, null, null, null, "HDFILR", null, null, null, null,
				null, "UTF-8", null);

		// Raw bytes take priority; only when the request carried none are they generated from the
		// mapped fields for the AFS2300 code and this service name.
		if (bdat == null) {

			bdat = parser.getRequest(hm, tc, cr.getServiceName(), true);
		}

		// The 312-byte header is the 303-byte leading header shifted right by 9 bytes (9 + 303 =
		// 312), with fixed fields then overwritten by reformatWithAFSData.
		byte realDspHdr[] = new byte[312]; // header sent ahead of the AFS data
		byte wsDspHdr[] = new byte[303]; // to get the actual data before added
											// by afs hdr

		System.arraycopy(bdat, 0, wsDspHdr, 0, wsDspHdr.length); // get ws dsp hdr
																// of 303 bytes

		Arrays.fill(realDspHdr, (byte)32);// spaces

		// bdat must hold at least 723 bytes (303 + 420); with fewer, this copy throws before
		// anything is sent. Both saved headers stay unchanged so they can be put back in front of
		// the reply.
		byte mbaseHdr[] = new byte[420];
		System.arraycopy(bdat, wsDspHdr.length, mbaseHdr, 0, mbaseHdr.length); // get
																				// the
																				// mbase
																				// hdr
																				// of
																				// 420
																				// bytes

		// get the afs req from host to be sent to afs server (strict length)
		int afsPos = mbaseHdr.length + wsDspHdr.length;

		// Everything after byte 723 is the payload and is passed through untouched; a 1000-byte
		// input gives 277 payload bytes.
		byte afsDat[] = new byte[bdat.length - afsPos];

		System.arraycopy(bdat, afsPos, afsDat, 0, afsDat.length);

		// copy the ws dsp hdr to the real dsp hdr
		System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);

		// Fields written by reformatWithAFSData overwrite parts of the shifted copy, such as
		// offsets 0-44 with the remote IP; bytes it never touches, such as 55-61 and 309-311, keep
		// positions 46-52 and 300-302 of the leading header.
		byte mqDat[] = new byte[realDspHdr.length + afsDat.length];

		// fill the request and logging fields of the 312-byte header
		realDspHdr = reformatWithAFSData(realDspHdr, afsDat, cr, hm);

		System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length); // dsp hdr
																		// in
																		// front
		System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length); // placing
																				// afs
																				// req
																				// data
																				// after
																				// the
																				// dsp
																				// hdr

		enqueueCommsLog(cr, true, "ASCII", mqDat);

		HTTPMessage resp = null;
		boolean isTimeout = false;
		String respDes[] = new String[3];
		HTTPClient hc = null;
		try {

			// The host defaults to localhost, but the port and both timeouts have no default: a
			// missing or non-numeric property throws here and is handled like any failed call.
			hc = new HTTPClient(prop.getOrDefault("AFSMQIP", "localhost"),
					Integer.parseInt(prop.get("AFSMQPORT")), false,
					Integer.parseInt(prop.get("AFSMQCONNTIMEOUT")),
					Integer.parseInt(prop.get("AFSMQREADTIMEOUT")));

			hc.connect();

			HashMap<String, String> httpHeader = new HashMap<String, String>();

			httpHeader.put("Content-Length", String.valueOf(mqDat.length));

			// The 312-byte header plus payload is POSTed as the body, with Content-Length set to
			// its total size.
			resp = hc.writeAndRead(null, cr.getServiceName(), null,
					httpHeader, "POST", mqDat, true, true);

		} catch (Exception ex) {
			// Any exception, not only a timeout, lands here and sets isTimeout, which later
			// selects .DPC9992; respDes gets the exception text and its first two stack frames.
			resp = null;
			isTimeout = true;
			respDes[0] = ex.toString();
			StackTraceElement[] se = ex.getStackTrace();

			for (int i = 1, j = 0; i < respDes.length; i++, j++) {
				respDes[i] = se[j].toString();
			}
		} finally {
			// The client is closed whether or not the call succeeded, so each request uses its own
			// connection.
			if (hc != null) {
				hc.close();
				hc = null;
			}
		}

		HashMap<String, String> respHash = new HashMap<String, String>();
		String msta = "/AA";

		// A reply shorter than 312 bytes cannot hold the header being stripped, so it is treated
		// like no reply.
		if (resp != null && resp.getData().length >= realDspHdr.length) {
			byte respDat[] = resp.getData();
			// Only the bytes after the reply's 312-byte header are logged and kept; a reply of
			// exactly 312 bytes yields an empty payload.
			afsDat = new byte[respDat.length - realDspHdr.length];

			System.arraycopy(respDat, realDspHdr.length, afsDat, 0, afsDat.length);

			enqueueCommsLog(cr, false, "ASCII", afsDat);

			// get rid of the 312-byte dsp header and restore the original headers
			byte afsResp[] = new byte[wsDspHdr.length + mbaseHdr.length + afsDat.length]; // new
																							// byte
																							// array
																							// to
																							// be
																							// returned
																							// to
																							// client

			System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length);

			System.arraycopy(mbaseHdr, 0, afsResp, wsDspHdr.length, mbaseHdr.length);

			System.arraycopy(afsDat, 0, afsResp, wsDspHdr.length + mbaseHdr.length, afsDat.length);

			// Bytes 89-91 of the rebuilt message lie inside the restored 303-byte header and are
			// set to the ASCII text /AA before parsing, the same text as the default status.
			afsResp[89] = 0x2F;
			afsResp[90] = 0x41;
			afsResp[91] = 0x41;

			// Parsing runs on the message as the client framed it: the saved headers followed by
			// the reply payload.
			respHash = parser.getResponse(afsResp, false, tc,
					cr.getServiceName(), false, false, false).getHashMap();

			String respStatus = respHash.get(tcResp);

			// A missing status field counts as failure just like any value other than 00; the
			// comparison ignores case.
			if (respStatus == null || !respStatus.equalsIgnoreCase("00")) {
				msta = ".DPC9998";
			}
		} else {
			// Without an exception, writeAndRead returned null or a reply shorter than 312 bytes.
			if (isTimeout) {
				msta = ".DPC9992";
			}else{
			msta = ".DPC9998";
			}
		}

		// When no reply was parsed, or parsing produced no fields, the request's own mapped data
		// is returned so the caller still gets a full map with the status added.
		if (respHash.size() == 0) {
			respHash.putAll(cr.getMappedData());
		}

		// The status is /AA on success, .DPC9998 for a bad or unusable reply and .DPC9992 after an
		// exception; the three description fields stay null unless an exception occurred.
		respHash.put("message/header/I13MSTA", msta);
		respHash.put("message/header/HDRRE1", respDes[0]);
		respHash.put("message/header/HDRRE2", respDes[1]);
		respHash.put("message/header/HDRRE3", respDes[2]);

		return new ServerEPJAVAResponse(respHash, false);
	}

	@Override
	public void shutdown() throws Exception {
	}

	/**
	 * Fills fixed-position fields of the 312-byte header in place and returns the same array. Each
	 * value is encoded with the platform default charset, right-aligned into a scratch buffer
	 * pre-filled with '0' or space, and the buffer is then copied to its offset. Values come from
	 * the request metadata, the request time, the instance name and three teller fields of hm.
	 */
	public byte[] reformatWithAFSData(byte[] realDspHdr, byte[] afsDat, ServerEPJAVARequest cr,
			HashMap<String, String> hm) {

		SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
		SimpleDateFormat sdfTm = new SimpleDateFormat("SSS");

		// Date, time and milliseconds are formatted from the request time in the JVM's default
		// time zone, giving 8, 6 and 3 digits that fill their buffers exactly.
		Date dt = new Date(cr.getRequestTime());

		byte bdateLog[] = new byte[8]; // AFS LOGGING FIELD
		byte btimeLog[] = new byte[6]; // AFS LOGGING FIELD
		byte btisLog[] = new byte[3]; // AFS LOGGING FIELD
		byte brmtIp[] = new byte[45];
		byte brmtPort[] = new byte[5];
		byte brefConn[] = new byte[12];
		byte brefReq[] = new byte[2];
		byte brefNod[] = new byte[2];
		byte btrcd[] = new byte[10];
		byte bwebService[] = new byte[30];
		byte btoTime[] = new byte[13];
		byte bhtSeq[] = new byte[9];
		byte bhtTlid[] = new byte[10];
		byte bhtBsdt[] = new byte[6];
		byte bservName[] = new byte[30];
		byte bAfsRespCodePos[] = new byte[3];

		// Each teller field is looked up at body level first and under abcsreq second; if both are
		// absent it falls back to a single '0' or space byte, which right-aligns into a buffer
		// already full of that byte.
		String strhtSeq = (hm.get("message/body/TLBSEQ_journalSeq") != null
				? hm.get("message/body/TLBSEQ_journalSeq")
				: hm.get("message/body/abcsreq/TLBSEQ_journalSeq"));
		String strhtTlid = (hm.get("message/body/TLBID_tellerID") != null ? hm.get("message/body/TLBID_tellerID")
				: hm.get("message/body/abcsreq/TLBID_tellerID"));
		String strbsdt = (hm.get("message/body/TLBTDT_transactionDate") != null
				? hm.get("message/body/TLBTDT_transactionDate")
				: hm.get("message/body/abcsreq/TLBTDT_transactionDate"));

		byte sdateLog[] = sdfD.format(dt).getBytes();
		byte stimeLog[] = sdfT.format(dt).getBytes();
		byte stisLog[] = sdfTm.format(dt).getBytes();

		// c/f positions
		// 0-44
		byte srmtIp[] = cr.getRemoteIp().getBytes();
		// 45-49
		byte srmtPort[] = cr.getRemotePort().getBytes();
		// 92-103
		byte sRefConn[] = cr.getReference().getBytes();
		// 104-105
		byte sRefReq[] = cr.getCount().getBytes();
		// 106-107
		byte sRefNod[] = cr.getNode().getBytes();
		// 50-54 and 304-308
		byte strcd[] = "AF2300".getBytes();
		// 108-137
		byte swebService[] = cr.getServiceName().getBytes();
		// 138-150
		byte stoTime[] = String.valueOf(cr.getTimeoutTime()).getBytes();
		// 181-189
		byte shtSeq[] = (strhtSeq != null ? strhtSeq.getBytes() : new byte[] { 0x30 });
		// 190-199
		byte shtTlid[] = (strhtTlid != null ? strhtTlid.getBytes() : new byte[] { 0x20 });
		// 200-205
		byte shtBsdt[] = ((strbsdt != null) ? strbsdt.getBytes() : new byte[] { 0x30 });
		// 250-279
		byte sservName[] = getInstanceName().getBytes();
		// 206-208
		byte safsRespCodePos[] = "42".getBytes();
		
		// default fill; lengi = offset in realDspHdr
		Arrays.fill(bdateLog, (byte) 48);// lengi = 233
		Arrays.fill(btimeLog, (byte) 48);// lengi = 241
		Arrays.fill(btisLog, (byte) 48);// lengi = 247
		Arrays.fill(brmtIp, (byte) 32);// lengi = 0
		Arrays.fill(brmtPort, (byte) 32);// lengi = 45
		Arrays.fill(brefConn, (byte) 32);// lengi = 92
		Arrays.fill(brefReq, (byte) 48);// lengi = 104
		Arrays.fill(brefNod, (byte) 48);// lengi = 106
		Arrays.fill(btrcd, (byte) 32);// lengi = 50 till 54 then 304 till 308
		Arrays.fill(bwebService, (byte) 32);// lengi = 108
		Arrays.fill(btoTime, (byte) 48);// lengi = 138
		Arrays.fill(bhtSeq, (byte) 48);// lengi = 181
		Arrays.fill(bhtTlid, (byte) 32);// lengi = 190
		Arrays.fill(bhtBsdt, (byte) 48); // lengi = 200
		Arrays.fill(bservName, (byte) 32);// lengi = 250
		Arrays.fill(bAfsRespCodePos, (byte) 32);// lengi = 206
		// Copy length is the smaller of the value and field sizes, so an overlong value keeps only
		// its leading bytes; a 35-byte service name contributes its first 30.
		int ldateLog = (sdateLog.length >= bdateLog.length ? bdateLog.length : sdateLog.length);
		int ltimeLog = (stimeLog.length >= btimeLog.length ? btimeLog.length : stimeLog.length);
		int ltisLog = (stisLog.length >= btisLog.length ? btisLog.length : stisLog.length);
		
		int lrmtIp = (srmtIp.length >= brmtIp.length ? brmtIp.length : srmtIp.length);
		int lrmtPort = (srmtPort.length >= brmtPort.length ? brmtPort.length : srmtPort.length);
		
		int lrefConn = (sRefConn.length >= brefConn.length ? brefConn.length : sRefConn.length);
		int lrefReq = (sRefReq.length >= brefReq.length ? brefReq.length : sRefReq.length);
		int lrefNod = (sRefNod.length >= brefNod.length ? brefNod.length : sRefNod.length);
		
		int ltrcd = (strcd.length >= btrcd.length ? btrcd.length : strcd.length);
		int lwebService = (swebService.length >= bwebService.length ? bwebService.length : swebService.length);
		int ltoTime = (stoTime.length >= btoTime.length ? btoTime.length : stoTime.length);
		
		int lhtSeq = (shtSeq.length >= bhtSeq.length ? bhtSeq.length : shtSeq.length);
		int lhtTlid = (shtTlid.length >= bhtTlid.length ? bhtTlid.length : shtTlid.length);
		int lhtBsdt = (shtBsdt.length >= bhtBsdt.length ? bhtBsdt.length : shtBsdt.length);
		
		int lservName = (sservName.length >= bservName.length ? bservName.length : sservName.length);
		int lafsRespCodePos = (safsRespCodePos.length >= bAfsRespCodePos.length ? bAfsRespCodePos.length
				: safsRespCodePos.length);

		//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		
		// destination position (right-aligned in each field)
		int ddateLog = (bdateLog.length-sdateLog.length>=0?bdateLog.length-sdateLog.length:0);
		int dtimeLog = (btimeLog.length-stimeLog.length>=0?btimeLog.length-stimeLog.length:0);
		int dtisLog = (btisLog.length-stisLog.length>=0?btisLog.length-stisLog.length:0);
		
		int drmtIp = (brmtIp.length-srmtIp.length>=0?brmtIp.length-srmtIp.length:0);
		// For example, port 8080 gives 5 - 4 = 1, so the field reads a space then 8080; a value
		// longer than its field starts at 0.
		int drmtPort = (brmtPort.length-srmtPort.length>=0?brmtPort.length-srmtPort.length:0);
		
		int drefConn = (brefConn.length-sRefConn.length>=0?brefConn.length-sRefConn.length:0);
		int drefReq = (brefReq.length-sRefReq.length>=0?brefReq.length-sRefReq.length:0);
		int drefNod = (brefNod.length-sRefNod.length>=0?brefNod.length-sRefNod.length:0);
		
		int dtrcd = (btrcd.length-strcd.length>=0?btrcd.length-strcd.length:0);
		int dwebService = (bwebService.length-swebService.length>=0?bwebService.length-swebService.length:0);
		int dtoTime = (btoTime.length-stoTime.length>=0?btoTime.length-stoTime.length:0);
		
		int dhtSeq = (bhtSeq.length-shtSeq.length>=0?bhtSeq.length-shtSeq.length:0);
		int dhtTlid = (bhtTlid.length-shtTlid.length>=0?bhtTlid.length-shtTlid.length:0);
		int dhtBsdt = (bhtBsdt.length-shtBsdt.length>=0?bhtBsdt.length-shtBsdt.length:0);
		
		int dservName = (bservName.length-sservName.length>=0?bservName.length-sservName.length:0);
		int dafsRespCodePos = (bAfsRespCodePos.length-safsRespCodePos.length>=0?bAfsRespCodePos.length-safsRespCodePos.length:0);
				
			
		//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////		
		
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
				
		//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	
		// transfer to the header
		System.arraycopy(bdateLog, 0, realDspHdr, 233, bdateLog.length);
		System.arraycopy(btimeLog, 0, realDspHdr, 241, btimeLog.length);
		System.arraycopy(btisLog, 0, realDspHdr, 247, btisLog.length);

		System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length);
		System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length);

		System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length);
		System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length);
		System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length);

		// btrcd holds AF2300 right-aligned in 10 bytes as four spaces then AF2300; its first five
		// bytes (four spaces and A) go to 50-54 and its last five (F2300) go to 304-308.
		System.arraycopy(btrcd, 0, realDspHdr, 50, 5);
		System.arraycopy(btrcd, 5, realDspHdr, 304, 5);

		System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length);

		System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length);

		System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length);
		System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length);
		System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length);

		System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length);
		// The text 42 right-aligned in 3 bytes puts a space at 206 and 42 at 207-208.
		System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length);

		// 18-byte zero-filled amount and space-filled description areas
		byte amt[] = new byte[18];
		byte desc[] = new byte[40];

		Arrays.fill(amt, (byte) 48);// fill with 0
		Arrays.fill(desc, (byte) 32);

		// Slices of the one 40-byte space buffer fill three areas, 62-71, 209-232 and 280-285 (10
		// + 24 + 6 = 40), while 286-303 get 18 zeros.
		System.arraycopy(amt, 0, realDspHdr, 286, 18);
		System.arraycopy(desc, 0, realDspHdr, 62, 10);
		System.arraycopy(desc, 10, realDspHdr, 209, 24);
		System.arraycopy(desc, 34, realDspHdr, 280, 6);

		// The returned array is the one passed in, already changed in place.
		return realDspHdr;
	}
}
