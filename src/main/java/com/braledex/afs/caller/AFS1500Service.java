/*
 * Rewrites a request's header bytes, posts them over HTTP and turns the reply into a response map
 * with a status code. `execute` hands each request to `processHashMap`. That method takes the raw
 * bytes, or has the parser build them from the mapped fields. It splits them into a 303-byte
 * header, a 381-byte header and a payload. It then builds a 312-byte front header with
 * `reformatWithAFSData`, sends that header plus the payload, and puts the reply payload back
 * behind the two original headers so the same parser can decode it. Connection details and the
 * reply-status key come from the properties.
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

public class AFS1500Service extends ServerEPJAVAAbstract  {

    /**
     * Nothing is kept between calls: the parser and the HTTP client are built again on every
     * request.
     */
    @Override
    public void initialize() throws Exception {

    }

    @Override
    public ServerEPJAVAResponse execute(ServerEPJAVARequest cr) throws Exception {
        return processHashMap(cr);
    }

    /**
     * Precondition: the request bytes must be at least 684 bytes (303 + 381). A shorter array
     * makes the header copies below throw, and exactly 684 bytes gives an empty payload.
     */
    private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr) throws Exception {
        HashMap<String, String> hm = cr.getMappedData();
        HashMap<String, String> prop = getProperties();
        String tc = "AFS1500";
        // Names the response-map key whose value must equal "00" for the reply to count as a
        // success.
        String tcResp = prop.get("AFSRESPFLD");

        byte[] bdat = cr.getRawData();

        // the parser is also needed to decode the response, so build it for raw requests too
        SLMBASEParser parser = new SLMBASEParser(getOperationsLoader().getBasePath(), prop.get("APPCODE"), false, "message", "header", "body",
                "subBody", "I13SID", "I13DID", "I13MSTA", "E13NREC", "E13TRCD", "E13MREC", "E13SRCK", "E13USER", "E13SRCH",
                null, "E13RPRC", "E13RRNO", "UTF-8", null);

        // Raw bytes win when present; otherwise the parser serializes the mapped fields for
        // transaction code `tc`.
        if (bdat == null) {
            bdat = parser.getRequest(hm, tc, cr.getServiceName(), true);
        }
        // The 312-byte front header is the 303-byte header moved 9 bytes right, so it fills bytes
        // 9 to 311, and the bytes left uncovered are spaces. `reformatWithAFSData` then overwrites
        // fixed ranges, some of which reach into the copied bytes.
        byte[] realDspHdr = new byte[312];
        byte[] wsDspHdr = new byte[303];
        System.arraycopy(bdat, 0, wsDspHdr, 0, wsDspHdr.length);
        Arrays.fill(realDspHdr, (byte) 0x20);
        byte[] ebsHdr = new byte[381];

        System.arraycopy(bdat, wsDspHdr.length, ebsHdr, 0, ebsHdr.length);
        // The payload starts at 303 + 381 = 684.
        int afsPos = ebsHdr.length + wsDspHdr.length;

        byte[] afsDat = new byte[bdat.length - afsPos];
        System.arraycopy(bdat, afsPos, afsDat, 0, afsDat.length);

        System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);

        // Sized before the reformat; that is fine because `reformatWithAFSData` writes into the
        // same array and returns it, so its length stays 312.
        byte[] mqDat = new byte[realDspHdr.length + afsDat.length];
        realDspHdr = reformatWithAFSData(realDspHdr, afsDat, cr, hm);
        System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length);
        System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length);

        enqueueCommsLog(cr, true, "ASCII", mqDat);

        HTTPMessage resp = null;
        boolean isTimeout = false;

        String[] respDes = new String[3];
        HTTPClient hc = null;
        try {
            // Any exception here is caught below, including a `NumberFormatException` from a
            // missing port or timeout property. All of them are handled as a timeout.
            hc = new HTTPClient(prop.getOrDefault("AFSMQIP", "localhost"), Integer.parseInt(prop.get("AFSMQPORT")), false, Integer.parseInt(prop.get("AFSMQCONNTIMEOUT")),
                    Integer.parseInt(prop.get("AFSMQREADTIMEOUT")));
            hc.connect();
            HashMap<String, String> httpHeader = new HashMap<>();

            httpHeader.put("Content-Length", String.valueOf(mqDat.length));
            resp = hc.writeAndRead(null, cr.getServiceName(), null, httpHeader, "POST", mqDat, true, true);
        } catch (Exception ex) {
            resp = null;
            // Set for every exception, not only timeouts. `respDes` then holds the exception text
            // and its first two stack frames. Outside this path all three entries stay null.
            isTimeout = true;
            respDes[0] = ex.toString();
            StackTraceElement[] se = ex.getStackTrace();
            for (int i = 1, j = 0; i < respDes.length; i++, j++) {
                respDes[i] = se[j].toString();
            }
        } finally {
            // Runs on every path, so the connection is closed whether the exchange worked or
            // failed.
            if (hc != null) {
                hc.close();
                hc = null;
            }
        }

        HashMap<String, String> respHash = new HashMap<>();
        // The default "/AA" survives only when a reply was parsed and its status field equals
        // "00".
        String msta = "/AA";
        // The first 312 bytes of the reply are the echoed front header and are dropped. A reply of
        // 412 bytes leaves a 100-byte payload and a rebuilt buffer of 303 + 381 + 100 = 784 bytes.
        if (resp != null && resp.getData().length >= realDspHdr.length) {
            byte[] respDat = resp.getData();
            afsDat = new byte[respDat.length - realDspHdr.length];
            System.arraycopy(respDat, realDspHdr.length, afsDat, 0, afsDat.length);

            enqueueCommsLog(cr, false, "ASCII", afsDat);
            // The reply gets the same layout as the request, so the parser reads it with the field
            // positions it used to build it.
            byte[] afsResp = new byte[wsDspHdr.length + ebsHdr.length + afsDat.length];
            System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length);
            System.arraycopy(ebsHdr, 0, afsResp, wsDspHdr.length, ebsHdr.length);
            System.arraycopy(afsDat, 0, afsResp, wsDspHdr.length + ebsHdr.length, afsDat.length);
            // Bytes 89 to 91 fall inside the copied 303-byte header; they are set to "/AA" before
            // parsing.
            afsResp[89] = '/';
            afsResp[90] = 'A';
            afsResp[91] = 'A';
            respHash = parser.getResponse(afsResp, false, tc, cr.getServiceName(), false, false, false).getHashMap();
            String respStatus = respHash.get(tcResp);
            // A missing status key counts as failure, and the comparison ignores case.
            if (respStatus == null || !respStatus.equalsIgnoreCase("00")) {
                msta = ".DPC9998";
            }
        } else if (isTimeout) {
            // Reached only from the catch block, where `resp` is always null, so this test can
            // come after the reply check.
            msta = ".DPC9992";
        } else {
            // Reached when writeAndRead returns null or a reply shorter than 312 bytes.
            msta = ".DPC9998";
        }

        // Also true when the parser returned an empty map; the request fields are echoed back so
        // the caller still gets a complete map.
        if (respHash.size() == 0) {
            respHash.putAll(cr.getMappedData());
        }
        respHash.put("message/header/I13MSTA", msta);
        // These can be null values; `HashMap` accepts them.
        respHash.put("message/header/E13RPDS1", respDes[0]);
        respHash.put("message/header/E13RPDS2", respDes[1]);
        respHash.put("message/header/E13RPDS3", respDes[2]);

        return new ServerEPJAVAResponse(respHash, false);
    }

    @Override
    public void shutdown() throws Exception {

    }
    
    /**
     * Writes request metadata into fixed byte ranges of `realDspHdr` in place and returns the same
     * array.
     */
    public byte[] reformatWithAFSData(byte[] realDspHdr,byte[] afsDat,ServerEPJAVARequest cr,HashMap<String,String> hm){
        SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
        SimpleDateFormat sdfTm = new SimpleDateFormat("SSS");
        // The request time is treated as epoch milliseconds and formatted in the default time
        // zone.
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

        // Each of the three fields is looked up directly under the body first, then under
        // `abcsreq`.
        String strhtSeq = (hm.get("message/body/TLBSEQ_journalSeq") != (null)) ? hm.get("message/body/TLBSEQ_journalSeq") : hm.get("message/body/abcsreq/TLBSEQ_journalSeq");
        String strhtTlid = (hm.get("message/body/TLBID_tellerID") != (null)) ? hm.get("message/body/TLBID_tellerID") : hm.get("message/body/abcsreq/TLBID_tellerID");
        String strbsdt = (hm.get("message/body/TLBTDT_transactionDate") != (null)) ? hm.get("message/body/TLBTDT_transactionDate") : hm.get("message/body/abcsreq/TLBTDT_transactionDate");

        byte[] sdateLog = sdfD.format(dt).getBytes();
        byte[] stimeLog = sdfT.format(dt).getBytes();
        byte[] stisLog = sdfTm.format(dt).getBytes();
        byte[] srmtIp = cr.getRemoteIp().getBytes();
        byte[] srmtPort = cr.getRemotePort().getBytes();
        byte[] sRefConn = cr.getReference().getBytes();
        byte[] sRefReq = cr.getCount().getBytes();
        byte[] sRefNod = cr.getNode().getBytes();
        byte[] strcd = "AF1500".getBytes();
        byte[] swebService = cr.getServiceName().getBytes();
        byte[] stoTime = String.valueOf(cr.getTimeoutTime()).getBytes();
        // When both lookups are null, a single '0' or space is used, which after padding leaves
        // the field all zeros or all spaces.
        byte[] shtSeq = (strhtSeq != null) ? strhtSeq.getBytes() : new byte[]{0x30};
        byte[] shtTlid = (strhtTlid != null) ? strhtTlid.getBytes() : new byte[]{0x20};
        byte[] shtBsdt = (strbsdt != null) ? strbsdt.getBytes() : new byte[]{0x30};
        byte[] sservName = getInstanceName().getBytes();
        byte[] safsRespCodePos = "67".getBytes();

        // Numeric fields start as ASCII '0' and text fields as spaces, so the padding matches each
        // field's kind.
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

        // Copy length is the smaller of value length and field width; longer values are cut to
        // their leading bytes.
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

        // Start offset is width minus value length, clamped at zero, so every field is
        // right-aligned. Port "8080" in 5 bytes gives offset 1: " 8080". "67" in 3 bytes gives "
        // 67". The variable can be read in its own initializer because it is assigned first.
        int ddateLog = (ddateLog = bdateLog.length - sdateLog.length) >= 0 ? ddateLog : 0;
        int dtimeLog = (dtimeLog = btimeLog.length - stimeLog.length) >= 0 ? dtimeLog : 0;
        int dtisLog = (dtisLog = btisLog.length - stisLog.length) >= 0 ? dtisLog : 0;
        int drmtIp = (drmtIp = brmtIp.length - srmtIp.length) >= 0 ? drmtIp : 0;
        int drmtPort = (drmtPort = brmtPort.length - srmtPort.length) >= 0 ? drmtPort : 0;
        int drefConn = (drefConn = brefConn.length - sRefConn.length) >= 0 ? drefConn : 0;
        int drefReq = (drefReq = brefReq.length - sRefReq.length) >= 0 ? drefReq : 0;
        int drefNod = (drefNod = brefNod.length - sRefNod.length) >= 0 ? drefNod : 0;
        int dtrcd = (dtrcd = btrcd.length - strcd.length) >= 0 ? dtrcd : 0;
        int dwebService = (dwebService = bwebService.length - swebService.length) >= 0 ? dwebService : 0;
        int dtoTime = (dtoTime = btoTime.length - stoTime.length) >= 0 ? dtoTime : 0;
        int dhtSeq = (dhtSeq = bhtSeq.length - shtSeq.length) >= 0 ? dhtSeq : 0;
        int dhtTlid = (dhtTlid = bhtTlid.length - shtTlid.length) >= 0 ? dhtTlid : 0;
        int dhtBsdt = (dhtBsdt = bhtBsdt.length - shtBsdt.length) >= 0 ? dhtBsdt : 0;
        int dservName = (dservName = bservName.length - sservName.length) >= 0 ? dservName : 0;
        int dafsRespCodePos = (dafsRespCodePos = bAfsRespCodePos.length - safsRespCodePos.length) >= 0 ? dafsRespCodePos : 0;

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

        // The target ranges do not overlap, so the order of these copies does not matter. Bytes
        // 55-61, 72-91, 151-180 and 309-311 keep the copied header.
        System.arraycopy(bdateLog, 0, realDspHdr, 233, bdateLog.length);
        System.arraycopy(btimeLog, 0, realDspHdr, 241, btimeLog.length);
        System.arraycopy(btisLog, 0, realDspHdr, 247, btisLog.length);
        System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length);
        System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length);
        System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length);
        System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length);
        System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length);
        // The 10-byte code field is split in two. "AF1500" right-aligned gives "    AF1500", so
        // bytes 50-54 get "    A" and bytes 304-308 get "F1500".
        System.arraycopy(btrcd, 0, realDspHdr, 50, 5);
        System.arraycopy(btrcd, 5, realDspHdr, 304, 5);
        System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length);
        System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length);
        System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length);
        System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length);
        System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length);
        System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length);
        System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length);

        // Blank filler: 18 zeros go to 286-303, and the 40 spaces are spread over 62-71, 209-232
        // and 280-285.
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
