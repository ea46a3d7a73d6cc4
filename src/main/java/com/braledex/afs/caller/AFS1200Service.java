/*
 * Relays one AFS1200 request as a single HTTP POST and maps the reply back into a response map.
 * execute hands the request to processHashMap, which takes the raw bytes (or has SLMBASEParser
 * build them from the mapped fields) and splits them into a 303-byte display header, a 381-byte
 * header and a data part. It rebuilds a 312-byte display header through reformatWithAFSData,
 * prepends it to the data, posts it, and logs both directions through enqueueCommsLog. The reply
 * body is parsed with the original two headers, and the message status and error description
 * fields are set.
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
 * Request handler built on ServerEPJAVAAbstract; initialize and shutdown do nothing, and all work
 * happens per call with no state kept between requests.
 */
public class AFS1200Service extends ServerEPJAVAAbstract {

    public AFS1200Service() {
        super();
    }

    public void initialize() throws Exception {

    }

    public ServerEPJAVAResponse execute(ServerEPJAVARequest cr) throws Exception {
        return processHashMap(cr);
    }

    /**
     * Request layout is fixed: bytes 0-302 are the display header, 303-683 the second header, and
     * the rest is data. An input shorter than 684 bytes makes the copies or the data array
     * allocation throw before anything is sent.
     */
    private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr) throws Exception {
        HashMap<String, String> hm = cr.getMappedData();
        HashMap<String, String> prop = getProperties();
        String tc = "AFS1200";
        // Names the parsed reply field whose value decides the status; only "00" (any case) counts
        // as success.
        String tcResp = prop.get("AFSRESPFLD");

        //parse request
        byte[] bdat = cr.getRawData();
        // One parser instance serves both directions: it builds the request bytes when none
        // arrived raw, and it parses the reply below.
        SLMBASEParser parser = new SLMBASEParser(getOperationsLoader().getBasePath(), prop.get("APPCODE"), false, "message", "header", "body", "subBody", "I13SID", "I13DID", "I13MSTA", "E13NREC", "E13TRCD", "E13MREC", "E13SRCK", "E13USER", "E13SRCH", null, "E13RPRC", "E13RRNO", "UTF-8", null);
        if (bdat == null) {
            bdat = parser.getRequest(hm, tc, cr.getServiceName(), true);
        }

        // split ws display header, ebs header and AFS data
        byte[] realDspHdr = new byte[312];
        // The outgoing header is 312 bytes, pre-filled with spaces, and receives the 303 incoming
        // header bytes at offset 9, so they end exactly at byte 311. reformatWithAFSData then
        // overwrites fixed ranges inside it, and only the bytes outside those ranges keep the
        // incoming content (for example 55-61 and 151-180).
        byte[] wsDspHdr = new byte[303];
        System.arraycopy(bdat, 0, wsDspHdr, 0, wsDspHdr.length);
        Arrays.fill(realDspHdr, (byte) 0x20);
        byte[] ebsHdr = new byte[381];

        System.arraycopy(bdat, wsDspHdr.length, ebsHdr, 0, ebsHdr.length);

        int afsPos = ebsHdr.length + wsDspHdr.length;
        byte[] afsDat = new byte[bdat.length - afsPos];
        System.arraycopy(bdat, afsPos, afsDat, 0, afsDat.length);

        // combine : display header with fixed data  + parm data
        System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);

        // Sized before reformatting; reformatWithAFSData returns the same 312-byte array, so the
        // length still matches.
        byte[] mqDat = new byte[realDspHdr.length + afsDat.length];
        // reformat display header
        realDspHdr = reformatWithAFSData(realDspHdr, afsDat, cr, hm);
        System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length);
        System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length);
        
        //enqueue to comms log
        enqueueCommsLog(cr, true, "ASCII", mqDat);
      

        // write to mq and read the reply (null destination: no bridge, so the client acts as a plain HTTP client)
        HTTPMessage resp = null;
        // Set by any exception while creating the client, connecting, writing or reading, not only
        // by timeouts.
        boolean isTimeout = false;
        // Filled only on failure: slot 0 holds the exception text and slots 1-2 its first two
        // stack frames. Otherwise all three stay null and are stored as null header values.
        String[] respDes = new String[3];
        HTTPClient hc = null;
        try {
            // Host defaults to localhost, but port and both timeouts must be present, or parseInt
            // throws. That exception is caught below and reported as .DPC9992.
            hc = new HTTPClient(prop.getOrDefault("AFSMQIP", "localhost"), Integer.parseInt(prop.get("AFSMQPORT")), false, Integer.parseInt(prop.get("AFSMQCONNTIMEOUT")), Integer.parseInt(prop.get("AFSMQREADTIMEOUT")));
            hc.connect();
            HashMap<String, String> httpHeader = new HashMap<>();
            httpHeader.put("Content-Length", String.valueOf(mqDat.length));
            // The Content-Length header matches the body exactly: for 500 bytes of data the body
            // is 312 + 500 = 812 bytes.
            resp = hc.writeAndRead(null, cr.getServiceName(), null, httpHeader, "POST", mqDat, true, true);
        } catch (Exception ex) {
            resp = null;
            isTimeout = true;
            respDes[0] = ex.toString();
            StackTraceElement[] se = ex.getStackTrace();
            for (int i = 1, j = 0; i < respDes.length; i++, j++) {
                respDes[i] = se[j].toString();
            }
        } finally {
            // Closing in finally releases the connection whether the exchange succeeded or threw.
            if (hc != null) {
                hc.close();
                hc = null;
            }
        }

        // set MSTA from the response status and finish
        HashMap<String, String> respHash = new HashMap<>();
        // Default success status, kept only when a reply of at least 312 bytes parses with status
        // "00".
        String msta = "/AA";

        // A reply of exactly 312 bytes passes this check and yields an empty data part, which is
        // still parsed.
        if (resp != null && resp.getData().length >= realDspHdr.length) {
            byte[] respDat = resp.getData();

            // The reply is expected to start with the 312-byte display header sent. It is stripped
            // here, and a reply shorter than 312 bytes is not read and gives .DPC9998.
            afsDat = new byte[respDat.length - realDspHdr.length];
            System.arraycopy(respDat, realDspHdr.length, afsDat, 0, afsDat.length);

            enqueueCommsLog(cr, false, "ASCII", afsDat);

            // The stripped reply body is reattached to the two headers from the request, so the
            // parser sees the same 684-byte prefix layout it would see in a request.
            byte[] afsResp = new byte[wsDspHdr.length + ebsHdr.length + afsDat.length];
            System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length);
            System.arraycopy(ebsHdr, 0, afsResp, wsDspHdr.length, ebsHdr.length);
            System.arraycopy(afsDat, 0, afsResp, wsDspHdr.length + ebsHdr.length, afsDat.length);

            // Bytes 89-91 fall inside the 303-byte display header; they are overwritten with "/AA"
            // before parsing.
            afsResp[89] = '/';
            afsResp[90] = 'A';
            afsResp[91] = 'A';

            respHash = parser.getResponse(afsResp, false, tc, cr.getServiceName(), false, false, false).getHashMap();

            String respStatus = respHash.get(tcResp);

            // A missing status field is treated the same as a non-"00" value.
            if (respStatus == null || !respStatus.equalsIgnoreCase("00")) {
                msta = ".DPC9998";
            }
        } else {
            // No reply after an exception gives .DPC9992; a null or too-short reply without an
            // exception gives .DPC9998.
            if (isTimeout) {
                msta = ".DPC9992";
            } else {
                msta = ".DPC9998";
            }

        }

        // An empty map here means no reply was parsed, so the caller gets its own request fields
        // back with the status fields added on top.
        if (respHash.size() == 0) { // no parsed response, fall back to the request data
            respHash.putAll(cr.getMappedData());
        }

        // These four keys are written last, so they replace any values the parser or the request
        // fallback supplied.
        respHash.put("message/header/I13MSTA", msta);
        respHash.put("message/header/E13RPDS1", respDes[0]);
        respHash.put("message/header/E13RPDS2", respDes[1]);
        respHash.put("message/header/E13RPDS3", respDes[2]);

        return new ServerEPJAVAResponse(respHash, false);
    }

    @Override
    public void shutdown() throws Exception {

    }

    // fills the fixed-width fields of the display header, right-aligning each value in its padded field
    public byte[] reformatWithAFSData(byte[] realDspHdr, byte[] afsDat, ServerEPJAVARequest cr, HashMap<String, String> hm) {
        // Each value is right-aligned in a fixed-width field pre-filled with '0' or space: offset
        // = width - value length (clamped at 0), copy length = min(value length, width). Port
        // "8080" in a 5-byte space field gives " 8080". Sequence "123" in a 9-byte zero field
        // gives "000000123". A value longer than its field keeps only its leading bytes.
        SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
        SimpleDateFormat sdfTm = new SimpleDateFormat("SSS");
        // Date, time and milliseconds all come from the request time, formatted in the JVM default
        // time zone.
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

        // Each body field is looked up first at message/body and then under message/body/abcsreq;
        // if both are absent, the fallbacks below apply.
        String strhtSeq = hm.get("message/body/TLBSEQ_journalSeq") != null ? hm.get("message/body/TLBSEQ_journalSeq") : hm.get("message/body/abcsreq/TLBSEQ_journalSeq");
        String strhtTlid = hm.get("message/body/TLBID_tellerID") != null ? hm.get("message/body/TLBID_tellerID") : hm.get("message/body/abcsreq/TLBID_tellerID");
        String strbsdt = hm.get("message/body/TLBTDT_transactionDate") != null ? hm.get("message/body/TLBTDT_transactionDate") : hm.get("message/body/abcsreq/TLBTDT_transactionDate");

        byte[] sdateLog = sdfD.format(dt).getBytes();
        byte[] stimeLog = sdfT.format(dt).getBytes();
        byte[] stisLog = sdfTm.format(dt).getBytes();
        // String.getBytes() uses the platform default charset, so a multi-byte character takes
        // several bytes of its field width.
        byte[] srmtIp = cr.getRemoteIp().getBytes();
        byte[] srmtPort = cr.getRemotePort().getBytes();
        byte[] sRefConn = cr.getReference().getBytes();
        byte[] sRefReq = cr.getCount().getBytes();
        byte[] sRefNod = cr.getNode().getBytes();
        byte[] strcd = "AF1200".getBytes();
        byte[] swebService = cr.getServiceName().getBytes();
        byte[] stoTime = String.valueOf(cr.getTimeoutTime()).getBytes();

        // Fallback one-byte values: a missing sequence or date becomes "0" and pads to all zeros,
        // and a missing teller ID becomes a single space, leaving the field blank.
        byte[] shtSeq = (strhtSeq != null) ? strhtSeq.getBytes() : new byte[]{0x30};
        byte[] shtTlid = (strhtTlid != null) ? strhtTlid.getBytes() : new byte[]{0x20};
        byte[] shtBsdt = (strbsdt != null) ? strbsdt.getBytes() : new byte[]{0x30};
        byte[] sservName = getInstanceName().getBytes();

        // "62" in the 3-byte space-filled field becomes " 62".
        byte[] safsRespCodePos = "62".getBytes();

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

        int ddateLog = bdateLog.length - sdateLog.length;
        ddateLog = (ddateLog >= 0) ? ddateLog : 0;
        int dtimeLog = btimeLog.length - stimeLog.length;
        dtimeLog = (dtimeLog >= 0) ? dtimeLog : 0;
        int dtisLog = btisLog.length - stisLog.length;
        dtisLog = (dtisLog >= 0) ? dtisLog : 0;
        int drmtIp = brmtIp.length - srmtIp.length;
        drmtIp = (drmtIp >= 0) ? drmtIp : 0;
        int drmtPort = brmtPort.length - srmtPort.length;
        drmtPort = (drmtPort >= 0) ? drmtPort : 0;
        int drefConn = brefConn.length - sRefConn.length;
        drefConn = (drefConn >= 0) ? drefConn : 0;
        int drefReq = brefReq.length - sRefReq.length;
        drefReq = (drefReq >= 0) ? drefReq : 0;
        int drefNod = brefNod.length - sRefNod.length;
        drefNod = (drefNod >= 0) ? drefNod : 0;
        int dtrcd = btrcd.length - strcd.length;
        dtrcd = (dtrcd >= 0) ? dtrcd : 0;
        int dwebService = bwebService.length - swebService.length;
        dwebService = (dwebService >= 0) ? dwebService : 0;
        int dtoTime = btoTime.length - stoTime.length;
        dtoTime = (dtoTime >= 0) ? dtoTime : 0;
        int dhtSeq = bhtSeq.length - shtSeq.length;
        dhtSeq = (dhtSeq >= 0) ? dhtSeq : 0;
        int dhtTlid = bhtTlid.length - shtTlid.length;
        dhtTlid = (dhtTlid >= 0) ? dhtTlid : 0;
        int dhtBsdt = bhtBsdt.length - shtBsdt.length;
        dhtBsdt = (dhtBsdt >= 0) ? dhtBsdt : 0;
        int dservName = bservName.length - sservName.length;
        dservName = (dservName >= 0) ? dservName : 0;
        int dafsRespCodePos = bAfsRespCodePos.length - safsRespCodePos.length;
        dafsRespCodePos = (dafsRespCodePos >= 0) ? dafsRespCodePos : 0;

        // Each field is now complete at its fixed width, ready for placement at its header offset.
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
        // Header offsets used: IP 0-44, port 45-49, code 50-54 and 304-308, description 62-71,
        // 209-232 and 280-285, references 92-107, service 108-137, timeout 138-150, sequence
        // 181-189, teller 190-199, date 200-205, 206-208, log date/time/millis 233-249, instance
        // name 250-279, amount 286-303.
        System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length);
        System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length);
        System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length);
        System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length);
        System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length);
        // The 10-byte code field is split across two places. "AF1200" pads to four spaces plus
        // AF1200, so bytes 50-54 get "    A" and bytes 304-308 get "F1200".
        System.arraycopy(btrcd, 0, realDspHdr, 50, 5);
        System.arraycopy(btrcd, 5, realDspHdr, 304, 5);
        System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length);
        System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length);
        System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length);
        System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length);
        System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length);
        System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length);
        System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length);

        // The amount field is always 18 zeros and the description always blank. The 40 blank
        // description bytes are spread as 10 + 24 + 6 bytes across three separate ranges.
        byte[] amt = new byte[18];
        byte[] desc = new byte[40];
        Arrays.fill(amt, (byte) 0x30);
        Arrays.fill(desc, (byte) 0x20);

        System.arraycopy(amt, 0, realDspHdr, 286, 18);
        System.arraycopy(desc, 0, realDspHdr, 62, 10);
        System.arraycopy(desc, 10, realDspHdr, 209, 24);
        System.arraycopy(desc, 34, realDspHdr, 280, 6);
        return realDspHdr;
    }
}
