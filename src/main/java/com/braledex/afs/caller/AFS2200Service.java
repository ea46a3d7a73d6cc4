/*
 * Forwards one service request to a backend over HTTP and maps the reply back into a field map.
 * execute hands the request to processHashMap. That method takes the raw request bytes, or builds
 * them from the mapped fields with SLMBASEParser when none arrived. It splits them into a 303-byte
 * header, a 381-byte header and trailing data, then sends a new 312-byte header followed by that
 * data alone. reformatWithAFSData fills the 312-byte header in place from request metadata and
 * mapped fields. The reply data is put back behind the two inbound headers, parsed into a map,
 * trimmed to the reported transaction count and stamped with a status code and any error text.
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

public class AFS2200Service extends ServerEPJAVAAbstract {

    public AFS2200Service() {
    }

    /**
     * No setup is kept between calls; the parser and HTTP client are created anew for every
     * request.
     */
    @Override
    public void initialize() throws Exception {
    }

    @Override
    public ServerEPJAVAResponse execute(ServerEPJAVARequest cr) throws Exception {
        return processHashMap(cr);
    }

    private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr) throws Exception {
        HashMap<String, String> hm = cr.getMappedData();
        HashMap<String, String> prop = getProperties();

        String tc = "AFS2200";
        // tcResp is the key of the parsed reply whose value must equal "00", ignoring case, for
        // the call to count as successful.
        String tcResp = prop.get("AFSRESPFLD");

        byte[] bdat = cr.getRawData();

        // The same parser instance builds the request bytes when none arrived and later parses the
        // rebuilt reply, so both directions use one layout.
        SLMBASEParser parser = new SLMBASEParser(getOperationsLoader().getBasePath(), prop.get("APPCODE"),
                false, "message", "header", "body", "subBody", "I13SID",
                "I13DID", "I13MSTA", "E13NREC", "E13TRCD",
                "E13MREC", "E13SRCK", "E13USER", "E13SRCH", null,
                "E13RPRC", "E13RRNO", "UTF-8", null);
        // When the caller sent only mapped fields, E13NREC is forced to "020" in hm before the
        // bytes are generated, which also changes the map later passed to reformatWithAFSData.
        if (bdat == null) {
            hm.put("message/header/E13NREC", "020");
            bdat = parser.getRequest(hm, tc, cr.getServiceName(), true);
        }

        // bdat must hold at least 684 bytes (303 + 381), or the copies below throw; realDspHdr is
        // 9 bytes longer than the inbound header.
        byte[] realDspHdr = new byte[312];
        byte[] wsDspHdr = new byte[303];
        System.arraycopy(bdat, 0, wsDspHdr, 0, wsDspHdr.length);
        Arrays.fill(realDspHdr, (byte) 0x20);
        byte[] ebsHdr = new byte[381];
        System.arraycopy(bdat, wsDspHdr.length, ebsHdr, 0, ebsHdr.length);
        // afsPos is 684, so afsDat is everything after both headers; a request of exactly 684
        // bytes gives an empty data part.
        int afsPos = ebsHdr.length + wsDspHdr.length;
        byte[] afsDat = new byte[bdat.length - afsPos];
        System.arraycopy(bdat, afsPos, afsDat, 0, afsDat.length);
        // Inbound header byte k lands at offset k + 9; the ranges reformatWithAFSData leaves alone
        // (55 to 61, 72 to 91, 151 to 180, 309 to 311) keep these shifted bytes.
        System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);
        // Sizing mqDat before the reformat works because reformatWithAFSData fills and returns the
        // same 312-byte array.
        byte[] mqDat = new byte[realDspHdr.length + afsDat.length];
        realDspHdr = reformatWithAFSData(realDspHdr, afsDat, cr, hm);
        System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length);
        // ebsHdr is not sent; it is kept only to rebuild the reply for parsing.
        System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length);
        enqueueCommsLog(cr, true, "ASCII", mqDat);
        HTTPMessage resp = null;
        boolean isTimeout = false;
        String respDes[] = new String[3];
        HTTPClient hc = null;
        try {
            // Port and both timeouts have no default, so a missing property makes parseInt throw
            // inside this try, and the catch turns it into status .DPC9992 like any other failure.
            hc = new HTTPClient(prop.getOrDefault("AFSMQIP", "localhost"), Integer.parseInt(prop.get("AFSMQPORT")), false,
                    Integer.parseInt(prop.get("AFSMQCONNTIMEOUT")), Integer.parseInt(prop.get("AFSMQREADTIMEOUT")));
            hc.connect();
            HashMap<String, String> httpHeader = new HashMap<>();
            httpHeader.put("Content-Length", String.valueOf(mqDat.length));
            resp = hc.writeAndRead(null,
                    cr.getServiceName(), null, httpHeader, "POST", mqDat, true, true);
        } catch (Exception ex) {
            // Every exception, not only a timeout, sets isTimeout; respDes gets the exception text
            // plus the first two stack frames (se[0] into respDes[1], se[1] into respDes[2]).
            resp = null;
            isTimeout = true;
            respDes[0] = ex.toString();
            StackTraceElement[] se = ex.getStackTrace();
            for (int i = 1, j = 0; i < respDes.length; i++, j++) {
                respDes[i] = se[j].toString();
            }
        } finally {
            // Closing in finally releases the connection on both the success and failure paths.
            if (hc != null) {
                hc.close();
                hc = null;
            }
        }
        // respHash stays empty unless a reply is parsed, and msta keeps "/AA" only when that
        // reply's tcResp field equals "00".
        HashMap<String, String> respHash = new HashMap<>();
        String msta = "/AA";

        if (resp != null && resp.getData().length >= realDspHdr.length) {
            byte[] respDat = resp.getData();
            // The reply must start with a header exactly as long as the outbound 312-byte one.
            // Only the bytes after it are treated as data. A shorter reply is not read and gives
            // .DPC9998.
            afsDat = new byte[respDat.length - realDspHdr.length];
            System.arraycopy(respDat, realDspHdr.length, afsDat, 0, afsDat.length);
            enqueueCommsLog(cr, false, "ASCII", afsDat);
            // The reply's own header has been dropped, and the request's two headers are put in
            // front so the parser sees the inbound layout again.
            byte[] afsResp = new byte[wsDspHdr.length + ebsHdr.length + afsDat.length];
            System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length);
            System.arraycopy(ebsHdr, 0, afsResp, wsDspHdr.length, ebsHdr.length);
            System.arraycopy(afsDat, 0, afsResp, wsDspHdr.length + ebsHdr.length, afsDat.length);
            // status field in the header set to "/AA"
            afsResp[89] = 47;
            afsResp[90] = 65;
            afsResp[91] = 65;
            respHash = parser.getResponse(afsResp, false, tc, cr.getServiceName(),
                    false, false, false).getHashMap();
            String respStatus = respHash.get(tcResp);
            // A missing status field counts as failure, the same as a code other than "00".
            if (respStatus == null || !respStatus.equalsIgnoreCase("00")) {
                msta = ".DPC9998";
            }
        } else if (isTimeout) {
            // Reached only after an exception, because resp is then null; a null or short reply
            // without an exception falls to .DPC9998.
            msta = ".DPC9992";
        } else {
            msta = ".DPC9998";
        }

        try {
            // Keys are copied to an array before the loop so entries can be removed while
            // iterating.
            String noOfTrans = respHash.get("message/body/T16NOTXN_noOfTransaction");
            if (noOfTrans != null && noOfTrans.trim().length() > 0) {
                // Example: noOfTransaction "3" gives rec 2, so subBody keys ending _@3 or higher
                // are removed and _@0 to _@2 stay. "0" gives rec -1, which removes every subBody
                // key, including those without an _@ suffix.
                int rec = Integer.valueOf(noOfTrans.trim()) - 1;
                int idx = -1;
                int occ = -1;
                for (String k : respHash.keySet().toArray(new String[0])) {
                    if (k.startsWith("message/body/subBody")) {
                        occ = k.indexOf("_@");
                        if (occ >= 0) {
                            // The suffix after "_@" must parse as an integer; otherwise the
                            // exception skips the rest of the trimming and the E13NREC update, and
                            // the empty catch hides it.
                            idx = Integer.valueOf(k.substring(occ + 2));
                        } else {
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
            // If a parsed response has no transaction count, E13NREC is set to null. With no
            // response nothing is put, so the request fields are echoed below.
            if (respHash.size() > 0) {
                respHash.put("message/header/E13NREC", noOfTrans);
            }
        } catch (Exception ex) {

        }
        // With nothing parsed, the request map is echoed so the caller gets its own fields back
        // under the new status.
        if (respHash.size() == 0) respHash.putAll(cr.getMappedData());
        respHash.put("message/header/I13MSTA", msta);
        // The three RPDS fields stay null unless the send threw.
        respHash.put("message/header/E13RPDS1", respDes[0]);
        respHash.put("message/header/E13RPDS2", respDes[1]);
        respHash.put("message/header/E13RPDS3", respDes[2]);
        return new ServerEPJAVAResponse(respHash, false);

    }

    @Override
    public void shutdown() throws Exception {
    }

    /**
     * Writes request metadata into fixed offsets of the 312-byte header and returns the same
     * array. Each value is padded into a buffer of its field width, then copied to its offset,
     * overwriting the shifted inbound bytes there. afsDat is not read.
     */
    public byte[] reformatWithAFSData(byte[] realDspHdr, byte[] afsDat, ServerEPJAVARequest cr, HashMap<String, String> hm) {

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
        // Each of these three values is looked up first directly under message/body and, when
        // absent, under message/body/abcsreq.
        String strhtSeq = hm.get("message/body/TLBSEQ_journalSeq") != null ? hm.get("message/body/TLBSEQ_journalSeq") : hm.get("message/body/abcsreq/TLBSEQ_journalSeq");
        String strhtTlid = hm.get("message/body/TLBID_tellerID") != null ? hm.get("message/body/TLBID_tellerID") : hm.get("message/body/abcsreq/TLBID_tellerID");
        String strbsdt = hm.get("message/body/TLBTDT_transactionDate") != null ? hm.get("message/body/TLBTDT_transactionDate") : hm.get("message/body/abcsreq/TLBTDT_transactionDate");
        // Date and time come from the request time, formatted in the JVM's default time zone and
        // encoded with the default charset.
        byte[] sdateLog = sdfD.format(dt).getBytes();
        byte[] stimeLog = sdfT.format(dt).getBytes();
        byte[] stisLog = sdfTm.format(dt).getBytes();
        byte[] srmtIp = cr.getRemoteIp().getBytes();
        byte[] srmtPort = cr.getRemotePort().getBytes();
        byte[] sRefConn = cr.getReference().getBytes();
        byte[] sRefReq = cr.getCount().getBytes();
        byte[] sRefNod = cr.getNode().getBytes();
        byte[] strcd = "AF2200".getBytes();
        byte[] swebService = cr.getServiceName().getBytes();
        byte[] stoTime = String.valueOf(cr.getTimeoutTime()).getBytes();
        // A missing sequence or date becomes "0", which right-aligned into a zero-filled field
        // gives all '0' bytes; a missing teller ID becomes one space, so that field ends up all
        // spaces.
        byte[] shtSeq = strhtSeq != null ? strhtSeq.getBytes() : new byte[]{0x30};
        byte[] shtTlid = strhtTlid != null ? strhtTlid.getBytes() : new byte[]{0x20};
        byte[] shtBsdt = strbsdt != null ? strbsdt.getBytes() : new byte[]{0x30};
        byte[] sservName = this.getInstanceName().getBytes();
        byte[] safsRespCodePos = "58".getBytes();
        // Fields that hold numbers are padded with '0' (0x30) and text fields with spaces (0x20);
        // the pad shows wherever the value is shorter than the field.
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

        // Each l value is the copy length, the smaller of the value length and the field width.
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

        int ddateLog = 0;
        int dtimeLog = 0;
        int dtisLog = 0;
        int drmtIp = 0;
        int drmtPort = 0;
        int drefConn = 0;
        int drefReq = 0;
        int drefNod = 0;
        int dtrcd = 0;
        int dwebService = 0;
        int dtoTime = 0;
        int dhtSeq = 0;
        int dhtTlid = 0;
        int dhtBsdt = 0;
        int dservName = 0;
        int dafsRespCodePos = 0;

        // right-align each value inside its fixed-width field
        ddateLog = (ddateLog = bdateLog.length - sdateLog.length) >= 0 ? ddateLog : 0;
        dtimeLog = (dtimeLog = btimeLog.length - stimeLog.length) >= 0 ? dtimeLog : 0;
        dtisLog = (dtisLog = btisLog.length - stisLog.length) >= 0 ? dtisLog : 0;
        drmtIp = (drmtIp = brmtIp.length - srmtIp.length) >= 0 ? drmtIp : 0;
        drmtPort = (drmtPort = brmtPort.length - srmtPort.length) >= 0 ? drmtPort : 0;
        drefConn = (drefConn = brefConn.length - sRefConn.length) >= 0 ? drefConn : 0;
        drefReq = (drefReq = brefReq.length - sRefReq.length) >= 0 ? drefReq : 0;
        drefNod = (drefNod = brefNod.length - sRefNod.length) >= 0 ? drefNod : 0;
        dtrcd = (dtrcd = btrcd.length - strcd.length) >= 0 ? dtrcd : 0;
        dwebService = (dwebService = bwebService.length - swebService.length) >= 0 ? dwebService : 0;
        dtoTime = (dtoTime = btoTime.length - stoTime.length) >= 0 ? dtoTime : 0;
        dhtSeq = (dhtSeq = bhtSeq.length - shtSeq.length) >= 0 ? dhtSeq : 0;
        dhtTlid = (dhtTlid = bhtTlid.length - shtTlid.length) >= 0 ? dhtTlid : 0;
        dhtBsdt = (dhtBsdt = bhtBsdt.length - shtBsdt.length) >= 0 ? dhtBsdt : 0;
        dservName = (dservName = bservName.length - sservName.length) >= 0 ? dservName : 0;
        dafsRespCodePos = (dafsRespCodePos = bAfsRespCodePos.length - safsRespCodePos.length) >= 0 ? dafsRespCodePos : 0;

        // When a value is longer than its field, d is 0 and l is the width, so the leading bytes
        // are kept and the tail is cut; for example a 35-byte service name keeps its first 30
        // bytes, while port "8080" in 5 bytes gives d = 1 and " 8080".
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

        // Target ranges: 0 to 44 remote IP, 45 to 49 port, 92 to 107 reference, count and node,
        // 108 to 150 web service and timeout, 181 to 208 sequence, teller, date and response-code
        // position, 233 to 279 log date, time, milliseconds and instance name.
        System.arraycopy(bdateLog, 0, realDspHdr, 233, bdateLog.length);
        System.arraycopy(btimeLog, 0, realDspHdr, 241, btimeLog.length);
        System.arraycopy(btisLog, 0, realDspHdr, 247, btisLog.length);
        System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length);
        System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length);
        System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length);
        System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length);
        System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length);
        // "AF2200" right-aligned in 10 bytes is four spaces then AF2200, so "    A" goes to
        // offsets 50 to 54 and "F2200" to 304 to 308.
        System.arraycopy(btrcd, 0, realDspHdr, 50, 5);
        System.arraycopy(btrcd, 5, realDspHdr, 304, 5);
        System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length);
        System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length);
        System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length);
        System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length);
        System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length);
        System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length);
        // "58" right-aligned in 3 bytes is written as " 58".
        System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length);
        byte[] amt = new byte[18];
        byte[] desc = new byte[40];
        Arrays.fill(amt, (byte) 0x30);
        Arrays.fill(desc, (byte) 0x20);
        // Eighteen '0' bytes fill 286 to 303, and the 40 spaces in desc blank three areas: 62 to
        // 71, 209 to 232 and 280 to 285 (10 + 24 + 6).
        System.arraycopy(amt, 0, realDspHdr, 286, 18);
        System.arraycopy(desc, 0, realDspHdr, 62, 10);
        System.arraycopy(desc, 10, realDspHdr, 209, 24);
        System.arraycopy(desc, 34, realDspHdr, 280, 6);
        // The array is changed in place, so the caller's reference already holds the result.
        return realDspHdr;
    }
}
