/*
 * Sends a request built from the caller's mapped or raw data to a message-queue endpoint over HTTP
 * and maps the reply back into a keyed response. processHashMap splits the request bytes into a
 * 303-byte header, a 381-byte header and a trailing data block. reformatWithAFSData fills a
 * 312-byte outgoing header from request metadata, and that header plus the data block is posted. A
 * reply is stripped of its 312-byte header, has the two original headers put back in front, and is
 * parsed. The outcome is reported as a status code in message/header/I13MSTA, with any exception
 * text in three description fields.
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
 * Service class for calling FES - AFS 1200 Autopay Reserve
 */
public class AFS1200AutoRsvr0150Service extends ServerEPJAVAAbstract {

    /**
     * Initialize resources
     *
     * @throws Exception if any errors occur
     */
    @Override
    public void initialize() throws Exception {
    }

    /**
     * Execute the singleton logic
     *
     * @param cr the client request object
     * @return the server response object
     * @throws Exception if any errors occur
     */
    @Override
    public ServerEPJAVAResponse execute(ServerEPJAVARequest cr) throws Exception {
        // All work is delegated to processHashMap; initialize and shutdown hold no resources.
        return processHashMap(cr);
    }

    /**
     * Process data and send out as a request message
     *
     * @param cr the client request object
     * @return the server response object
     * @throws Exception if any errors occur
     */
    private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr) throws Exception {
        HashMap<String, String> hm = cr.getMappedData();
        HashMap<String, String> prop = getProperties(); // get the keyValueMap

        // HashMap.replace only overwrites an existing key, so if the caller sent no message type
        // the map stays without one.
        hm.replace("message/body/T8MSGTYP_messageType", "1200");

        String tc = "AFS1200AutoRsvr0150"; // Get the transform name

        // Declare request fields
        String tcResp = prop.get("AFSRESPFLD");

        // transform request fields
        byte[] bdat = cr.getRawData();
        // The same parser instance builds the request and later parses the reply, so both use the
        // same application code and field names.
        SLMBASEParser parser = new SLMBASEParser(getOperationsLoader().getBasePath(), prop.get("APPCODE"), false,
                "message", "header", "body", "subBody",
                "I13SID", "I13DID", "I13MSTA",
                "E13NREC", "E13TRCD", "E13MREC", "E13SRCK", "E13USER", "E13SRCH",
                null, "E13RPRC", "E13RRNO", "UTF-8", null);
        // Raw bytes supplied by the caller take priority; the parser builds the request bytes only
        // when none were given.
        if (bdat == null) {
            bdat = parser.getRequest(hm, tc, cr.getServiceName(), true);
        }

        // Outgoing header layout: the 303-byte request header sits at offset 9, and
        // reformatWithAFSData then overwrites fixed slices of it. Bytes 55..61, 72..91 and
        // 151..180 keep whatever the request header had there.
        byte[] realDspHdr = new byte[312];

        byte[] wsDspHdr = new byte[303]; // DSP header part of the request
        // bdat must hold at least 684 bytes (303 + 381); a shorter array makes these copies throw
        // before anything is sent.
        System.arraycopy(bdat, 0, wsDspHdr, 0, wsDspHdr.length);
        // The space fill must come before the copy at offset 9, or the header copy would be
        // erased; bytes 0..8 stay spaces until reformatWithAFSData overwrites them.
        Arrays.fill(realDspHdr, (byte) 32); // pad whole header with spaces to begin with

        byte[] ebsHdr = new byte[381];
        System.arraycopy(bdat, wsDspHdr.length, ebsHdr, 0, ebsHdr.length);

        // afsPos is 303 + 381 = 684, the start of the data block; the 381-byte header is not sent
        // but is kept for rebuilding the reply.
        int afsPos = ebsHdr.length+wsDspHdr.length;
        //WS+EBS length

        byte[] afsDat = new byte[bdat.length - afsPos];
        System.arraycopy(bdat, afsPos, afsDat, 0, afsDat.length);
        System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);
        // Sizing with realDspHdr.length before reformatting is sound because reformatWithAFSData
        // fills and returns the same 312-byte array.
        byte[] mqDat = new byte[realDspHdr.length + afsDat.length];
        realDspHdr = reformatWithAFSData(realDspHdr, afsDat, cr, hm);
        System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length);
        System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length);

        // The exact bytes sent are logged as outgoing before the connection is opened.
        enqueueCommsLog(cr, true, "ASCII", mqDat);

        HTTPMessage resp = null;
        // Any exception in the try block, including a missing port or timeout property that makes
        // Integer.parseInt fail, sets this flag and later yields .DPC9992.
        boolean isTimeout = false; // MQ timeout defaults to false

        // Response descriptions for debugging
        String[] respDes = new String[3];

        HTTPClient hc = null;
        try {
            // Only the host has a default; the port and both timeouts must be present as integer
            // properties.
            hc = new HTTPClient(prop.getOrDefault("AFSMQIP", "localhost"), Integer.parseInt(prop.get("AFSMQPORT")), false, Integer.parseInt(prop.get("AFSMQCONNTIMEOUT")), Integer.parseInt(prop.get("AFSMQREADTIMEOUT")));
            hc.connect();

            HashMap<String, String> httpHeader = new HashMap<String, String>();
            // Content-Length is the full payload size, for example 312 + 200 = 512 for a 200-byte
            // data block.
            httpHeader.put("Content-Length", String.valueOf(mqDat.length));

            // Send the request and read the response
            resp = hc.writeAndRead(null, cr.getServiceName(), null, httpHeader, "POST", mqDat, true, true);
        } catch (Exception ex) {
            resp = null;
            isTimeout = true; // any error is treated as an MQ timeout

            respDes[0] = ex.toString();
            StackTraceElement[] se = ex.getStackTrace();
            // respDes[1] and respDes[2] take the first two stack frames (se[0] and se[1]) after
            // the exception text in respDes[0].
            for (int i = 1, j = 0; i < respDes.length; i++, j++) {
                respDes[i] = se[j].toString();
            }
        } finally {
            // The connection is closed whether the exchange succeeded or threw.
            if (hc != null) {
                hc.close();
                hc = null;
            }
        }

        HashMap<String, String> respHash = new HashMap<String, String>();
        // /AA is the status kept only when a long-enough reply is parsed and its response field
        // reads 00.
        String msta = "/AA";

        if (resp != null && resp.getData().length >= realDspHdr.length) {
            byte[] respDat = resp.getData();

            // The response is taken to start with a 312-byte header, which is stripped here.
            // Anything shorter than 312 bytes is not read and gives .DPC9998.
            afsDat = new byte[respDat.length - realDspHdr.length];
            System.arraycopy(respDat, realDspHdr.length, afsDat, 0, afsDat.length);

            enqueueCommsLog(cr, false, "ASCII", afsDat);

            // reconstruct DSP block
            byte[] afsResp = new byte[wsDspHdr.length + ebsHdr.length + afsDat.length];
            System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length);
            System.arraycopy(ebsHdr, 0, afsResp, wsDspHdr.length, ebsHdr.length);
            System.arraycopy(afsDat, 0, afsResp, wsDspHdr.length + ebsHdr.length, afsDat.length);
            // Bytes 89..91 fall inside the 303-byte header region and are set to "/AA" before
            // parsing.
            afsResp[89] = '/';
            afsResp[90] = 'A';
            afsResp[91] = 'A';

            // The field named by the AFSRESPFLD property holds the reply's status; if it is
            // missing, or not "00" ignoring case, the status becomes .DPC9998.
            respHash = parser.getResponse(afsResp, false, tc, cr.getServiceName(), false, false, false).getHashMap();

            String respStatus = respHash.get(tcResp);
            if (respStatus == null || !(respStatus.equalsIgnoreCase("00"))) {
                msta = ".DPC9998";
            }
        } else {
            // Reaching this branch without an exception means writeAndRead returned null or a
            // reply shorter than 312 bytes.
            if (isTimeout) {
                // An exception, including a connection or read failure, yields .DPC9992.
                msta = ".DPC9992";
            } else {
                // No exception but a null or too-short reply yields .DPC9998.
                msta = ".DPC9998";
            }
        }

        // Set message status
        if (respHash.size() == 0) {
            // When nothing was parsed, the caller's own fields are returned, so the response still
            // carries the request data alongside the status.
            respHash.putAll(cr.getMappedData());
        }
        respHash.put("message/header/I13MSTA", msta);

        // Advanced AFS response description for debugging
        respHash.put("message/header/E13RPDS1", respDes[0]);
        // When no exception occurred these description entries are null; HashMap accepts null
        // values.
        respHash.put("message/header/E13RPDS2", respDes[1]);
        respHash.put("message/header/E13RPDS3", respDes[2]);

        return new ServerEPJAVAResponse(respHash, false);
    }

    /**
     * Shutdown resources
     *
     * @throws Exception if any errors occur
     */
    @Override
    public void shutdown() throws Exception {
    }

    /**
     * Append data to the real header to be used for real FES - AFS 1200
     *
     * @param realDspHdr the DSP header to fill
     * @param afsDat the AFS data
     * @param cr the client request object
     * @param hm the mapped request data
     * @return the filled DSP header
     */
    public byte[] reformatWithAFSData(byte[] realDspHdr, byte[] afsDat, ServerEPJAVARequest cr, HashMap<String, String> hm) {
        // Prepare formatters
        SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
        // Date, time and millisecond parts come from the request time, giving 8, 6 and 3 digits
        // that fill their fields exactly.
        SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");

        SimpleDateFormat sdfTm = new SimpleDateFormat("SSS");

        // Set date to be used for timestamping
        Date dt = new Date(cr.getRequestTime());

        byte[] bdateLog = new byte[8];
        byte[] btimeLog = new byte[6];
        byte[] btisLog = new byte[3];
        // Each buffer below is a fixed-width field; its length is the width of the matching slice
        // of the 312-byte header.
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

        // Each of these three values is looked up first directly under message/body and then under
        // message/body/abcsreq; if both are missing it is null.
        String strhtSeq = hm.get("message/body/TLBSEQ_journalSeq") != null ? hm.get("message/body/TLBSEQ_journalSeq") : hm.get("message/body/abcsreq/TLBSEQ_journalSeq");
        String strhtTlid = hm.get("message/body/TLBID_tellerID") != null ? hm.get("message/body/TLBID_tellerID") : hm.get("message/body/abcsreq/TLBID_tellerID");
        String strbsdt = hm.get("message/body/TLBTDT_transactionDate") != null ? hm.get("message/body/TLBTDT_transactionDate") : hm.get("message/body/abcsreq/TLBTDT_transactionDate");

        // getBytes without a charset uses the platform default encoding for all these field
        // values.
        byte[] sdateLog = sdfD.format(dt).getBytes();
        byte[] stimeLog = sdfT.format(dt).getBytes();
        byte[] stisLog = sdfTm.format(dt).getBytes();
        byte[] srmtIp = cr.getRemoteIp().getBytes();
        byte[] srmtPort = cr.getRemotePort().getBytes();
        byte[] sRefConn = cr.getReference().getBytes();
        byte[] sRefReq = cr.getCount().getBytes();
        byte[] sRefNod = cr.getNode().getBytes();
        byte[] strcd = "AF1200".getBytes();
        byte[] swebService = cr.getServiceName().getBytes();

        byte[] stoTime = String.valueOf(cr.getTimeoutTime()).getBytes(); // timeout time of the request

        // A missing value becomes a single pad character, which right-aligns into a field already
        // filled with the same character, so the field ends up all zeros or all spaces.
        byte[] shtSeq = strhtSeq != null ? strhtSeq.getBytes() : new byte[]{'0'};
        byte[] shtTlid = strhtTlid != null ? strhtTlid.getBytes() : new byte[]{' '};
        byte[] shtBsdt = strbsdt != null ? strbsdt.getBytes() : new byte[]{'0'};
        byte[] sservName = getInstanceName().getBytes();
        byte[] safsRespCodePos = "62".getBytes();

        // pad each field with its default character
        Arrays.fill(bdateLog, (byte) '0');
        Arrays.fill(btimeLog, (byte) '0');
        Arrays.fill(btisLog, (byte) '0');
        Arrays.fill(brmtIp, (byte) ' ');
        Arrays.fill(brmtPort, (byte) ' ');
        Arrays.fill(brefConn, (byte) ' ');
        Arrays.fill(brefReq, (byte) '0');
        Arrays.fill(brefNod, (byte) '0');
        Arrays.fill(btrcd, (byte) ' ');
        Arrays.fill(bwebService, (byte) ' ');
        Arrays.fill(btoTime, (byte) '0');
        Arrays.fill(bhtSeq, (byte) '0');
        Arrays.fill(bhtTlid, (byte) ' ');
        Arrays.fill(bhtBsdt, (byte) '0');
        Arrays.fill(bservName, (byte) ' ');
        Arrays.fill(bAfsRespCodePos, (byte) ' ');

        // The copy length is the smaller of the value and the field, so a longer value keeps only
        // its leading bytes; for example a 40-byte service name keeps its first 30.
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

        // right-align each value within its field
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
        // "62" in the 3-byte field gives offset 1 and " 62".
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

        System.arraycopy(bdateLog, 0, realDspHdr, 233, bdateLog.length);
        System.arraycopy(btimeLog, 0, realDspHdr, 241, btimeLog.length);
        System.arraycopy(btisLog, 0, realDspHdr, 247, btisLog.length);
        // Remote IP at 0..44 and port at 45..49; a 4-digit port such as 8080 is stored with one
        // leading space.
        System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length);
        System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length);
        System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length);
        System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length);
        System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length);
        // The 10-byte code is split into two slices: "AF1200" right-aligned reads "    AF1200", so
        // bytes 50..54 get "    A" and bytes 304..308 get "F1200".
        System.arraycopy(btrcd, 0, realDspHdr, 50, 5);
        System.arraycopy(btrcd, 5, realDspHdr, 304, 5);
        System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length);
        System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length);
        System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length);
        System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length);
        System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length);
        // Instance name at 250..279; date, time and milliseconds at 233..249 just before it.
        System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length);
        System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length);

        // zero amount and blank description fields
        byte[] amt = new byte[18];
        byte[] desc = new byte[40];

        Arrays.fill(amt, (byte) '0');
        Arrays.fill(desc, (byte) ' ');

        // The 18 zeros go to 286..303; the 40 blank bytes are split 10 + 24 + 6 across 62..71,
        // 209..232 and 280..285.
        System.arraycopy(amt, 0, realDspHdr, 286, 18);
        System.arraycopy(desc, 0, realDspHdr, 62, 10);
        System.arraycopy(desc, 10, realDspHdr, 209, 24);
        System.arraycopy(desc, 34, realDspHdr, 280, 6);

        return realDspHdr;
    }
}
