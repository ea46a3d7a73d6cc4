/*
 * Forwards one AFS0302 request over HTTP and maps the reply back to named fields. processHashMap
 * takes the request bytes, either raw or built by the parser from mapped fields, and splits them
 * into a 303-byte header, a 381-byte header and a body. It then rebuilds a 312-byte header that
 * reformatWithAFSData fills with request metadata at fixed offsets. That header plus the body is
 * posted, and the two original headers are put back in front of the reply body so the same parser
 * can read it. The result carries a status in message/header/I13MSTA and, after an exception, its
 * text and two stack frames.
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
 * Call AFS0302 over HTTP.
 *
 */
public class AFS0302Service extends ServerEPJAVAAbstract {

    /**
     * Nothing is prepared ahead; the parser and HTTP client are built anew inside each call.
     */
    @Override
    public void initialize() throws Exception {
    }

    @Override
    public ServerEPJAVAResponse execute(ServerEPJAVARequest servrequest) throws Exception {
        // All work is done per request, so this endpoint keeps no state between calls.
        return processHashMap(servrequest);
    }

    /**
     * process a request, forward it to AFS and map the response back
     */
    private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest servrequest) throws Exception {
        // Stays empty unless a reply is parsed; an empty map later triggers the fallback to the
        // request fields.
        HashMap<String, String> respHash = new HashMap<>();
        HashMap<String, String> hm = servrequest.getMappedData();
        HashMap<String, String> prop = getProperties();
        String tc = "AFS0302";
        // Names the reply field whose value decides success: only "00" (any case) gives /AA.
        String tcResp = prop.get("AFSRESPFLD");
        String msta = "";
        byte[] bdat = servrequest.getRawData();
        // One parser instance serves both directions: it builds the request bytes when none came
        // raw and later parses the rebuilt reply.
        SLMBASEParser parser = new SLMBASEParser(this.getOperationsLoader().getBasePath(), prop.get("APPCODE"), false, "message", "header", "body", "subBody", "I13SID", "I13DID", "I13MSTA", "E13NREC", "E13TRCD", "E13MREC", "E13SRCK", "E13USER", "E13SRCH", null, "E13RPRC", "E13RRNO", "UTF-8", null);
        if (bdat == null) {//if it was not a raw data pull then it was an abstract pull
            bdat = parser.getRequest(hm, tc, servrequest.getServiceName(), true);
        }

        byte[] realDspHdr = new byte[312];
        byte[] wsDspHdr = new byte[303];
        byte[] ebsHdr;
        byte[] afsDat;

        // The input must hold at least 303 + 381 = 684 bytes; a shorter one throws here or below
        // before any HTTP call is made.
        System.arraycopy(bdat, 0, wsDspHdr, 0, wsDspHdr.length);
        // Spaces are the padding for every part of the 312-byte header that neither the copy below
        // nor reformatWithAFSData writes.
        Arrays.fill(realDspHdr, (byte) 0x20);
        ebsHdr = new byte[381];
        System.arraycopy(bdat, wsDspHdr.length, ebsHdr, 0, ebsHdr.length);

        // Example: a 1000-byte input gives afsPos 684 and a 316-byte body at offsets 684 to 999.
        int afsPos = ebsHdr.length + wsDspHdr.length;
        afsDat = new byte[bdat.length - afsPos];
        System.arraycopy(bdat, afsPos, afsDat, 0, afsDat.length);

        // Offset 9 plus 303 bytes fills the 312-byte header exactly, leaving bytes 0 to 8 as
        // spaces. Byte p of the result holds byte p-9 of the first header until
        // reformatWithAFSData overwrites it.
        System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);

        // Sized before the reformat; this works because reformatWithAFSData fills and returns the
        // same 312-byte array, so the length cannot change. The 381-byte header is not sent: with
        // a 316-byte body this buffer is 628 bytes.
        byte[] mqDat = new byte[realDspHdr.length + afsDat.length];

        realDspHdr = reformatWithAFSData(realDspHdr, afsDat, servrequest, hm);
        System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length);
        System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length);

        // Logs the exact bytes posted, so the log shows the rebuilt header and not the input.
        enqueueCommsLog(servrequest, true, "ASCII", mqDat);

        HTTPMessage resp = null;
        boolean isTimeout = false;
        // Left null when the call succeeds, so the three description fields are then stored as
        // null.
        String[] respDes = new String[3];//a message, line 1 of string trace, line 2 of string trace
        HTTPClient hc = null;
        try {
            // The port and both timeouts are parsed inside the try, so a missing or non-numeric
            // property is caught below and reported like a timeout.
            hc = new HTTPClient(prop.getOrDefault("AFSMQIP", "localhost"), Integer.parseInt(prop.get("AFSMQPORT")), false, Integer.parseInt(prop.get("AFSMQCONNTIMEOUT")), Integer.parseInt(prop.get("AFSMQREADTIMEOUT")));
            hc.connect();
            HashMap<String, String> httpHeader = new HashMap<String, String>();
            httpHeader.put("Content-Length", String.valueOf(mqDat.length));

            resp = hc.writeAndRead(null, servrequest.getServiceName(), null, httpHeader, "POST", mqDat, true, true);
        } catch (Exception ex) {
            // Every exception, not only a timeout, sets isTimeout and so ends as .DPC9992.
            resp = null;
            isTimeout = true;
            respDes[0] = ex.toString();
            StackTraceElement[] se = ex.getStackTrace();
            // i walks the description slots 1 and 2 while j walks stack frames 0 and 1, so the
            // exception text is followed by the first two frames.
            for (int i = 1, j = 0; i < respDes.length; i++, j++) {
                respDes[i] = se[j].toString();
            }
        } finally {
            // Runs on success and failure alike, so the connection is closed before the reply is
            // read.
            if (hc != null) {
                hc.close();
                hc = null;
            }
        }

        if (resp != null && resp.getData().length >= realDspHdr.length) {
            byte[] respDat = resp.getData();
            // The reply starts with a 312-byte header that is dropped. A reply shorter than 312
            // bytes is not read and gives .DPC9998.
            afsDat = new byte[respDat.length - realDspHdr.length];
            System.arraycopy(respDat, realDspHdr.length, afsDat, 0, afsDat.length);
            this.enqueueCommsLog(servrequest, false, "ASCII", afsDat);

            // Puts both request headers, 303 + 381 bytes, back in front of the reply body so the
            // reply has the same layout the parser expects for a request.
            byte[] afsResp = new byte[wsDspHdr.length + ebsHdr.length + afsDat.length];
            System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length);
            System.arraycopy(ebsHdr, 0, afsResp, wsDspHdr.length, ebsHdr.length);
            System.arraycopy(afsDat, 0, afsResp, wsDspHdr.length + ebsHdr.length, afsDat.length);
            // Bytes 89 to 91 lie inside the first header, and are forced to "/AA" before parsing
            // whatever the request carried there.
            afsResp[89] = '/';
            afsResp[90] = 'A';
            afsResp[91] = 'A';
            // The status below is read from this parsed map, so a reply body the parser cannot map
            // yields .DPC9998.
            respHash = parser.getResponse(afsResp, false, tc, servrequest.getServiceName(), false, false, false).getHashMap();
            String respStatus = respHash.get(tcResp);
            if (respStatus != null && respStatus.equalsIgnoreCase("00")) {
                msta = "/AA";
            } else {
                msta = ".DPC9998";
            }
        } else {
            // No usable reply: an exception gives .DPC9992. A reply that arrived but is shorter
            // than 312 bytes gives .DPC9998.
            if (isTimeout) {
                msta = ".DPC9992";
            } else {
                msta = ".DPC9998";
            }
        }
        // Covers the failure paths, and a parse that returned nothing, by echoing the request
        // fields so the caller still gets a filled map beside the status.
        if (respHash.size() == 0) {
            respHash.putAll(servrequest.getMappedData());
        }
        // These four keys are written on every path and overwrite any same-named field from the
        // parse or the echo.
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
     * Fills fixed-width fields of the 312-byte header in place and returns it. Each value is
     * converted with the platform default charset, right-aligned in a buffer pre-filled with '0'
     * or ' ', and cut to its width if longer. Positions it does not write keep what the caller put
     * there.
     */
    public byte[] reformatWithAFSData(byte[] realDspHdr, byte[] afsDat, ServerEPJAVARequest spr, HashMap<String, String> hm) {
        SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
        SimpleDateFormat sdfTm = new SimpleDateFormat("SSS");
        // All three time fields come from the request time, not from the moment of sending.
        Date dt = new Date(spr.getRequestTime());

        //Binary Aux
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

        // Each of these three looks up the plain body key first and falls back to the same name
        // under abcsreq; if neither is present the default below applies.
        String strhtSeq = hm.get("message/body/TLBSEQ_journalSeq") != null ? hm.get("message/body/TLBSEQ_journalSeq") : hm.get("message/body/abcsreq/TLBSEQ_journalSeq");
        String strhtTlid = hm.get("message/body/TLBID_tellerID") != null ? hm.get("message/body/TLBID_tellerID") : hm.get("message/body/abcsreq/TLBID_tellerID");
        String strbsdt = hm.get("message/body/TLBTDT_transactionDate") != null ? hm.get("message/body/TLBTDT_transactionDate") : hm.get("message/body/abcsreq/TLBTDT_transactionDate");

        //String Aux
        byte[] sdateLog = sdfD.format(dt).getBytes();
        byte[] stimeLog = sdfT.format(dt).getBytes();
        byte[] stisLog = sdfTm.format(dt).getBytes();
        byte[] srmtIp = spr.getRemoteIp().getBytes();
        byte[] srmtPort = spr.getRemotePort().getBytes();
        byte[] sRefConn = spr.getReference().getBytes();
        byte[] sRefReq = spr.getCount().getBytes();
        byte[] sRefNod = spr.getNode().getBytes();
        byte[] strcd = "AF0302".getBytes();
        byte[] swebService = spr.getServiceName().getBytes();
        byte[] stoTime = String.valueOf(spr.getTimeoutTime()).getBytes();
        // Missing sequence or date becomes one '0', missing teller a space. After padding this
        // gives "000000000", ten spaces and "000000".
        byte[] shtSeq = strhtSeq != null ? strhtSeq.getBytes() : new byte[]{48}; //default to a zero digit
        byte[] shtTlid = strhtTlid != null ? strhtTlid.getBytes() : new byte[]{32};
        byte[] shtBsdt = strbsdt != null ? strbsdt.getBytes() : new byte[]{48}; //default to a zero digit
        byte[] sservName = getInstanceName().getBytes();
        // Padded to width 3 this becomes " 80", written at offsets 206 to 208.
        byte[] safsRespCodePos = "80".getBytes();

        //Populate Binary Aux with zeros or spaces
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

        //Compute Length of each string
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

        //Compute diff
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
        int dhtSeq = bhtSeq.length - shtSeq.length;
        dhtSeq = dhtSeq >= 0 ? dhtSeq : 0;
        int dhtTlid = bhtTlid.length - shtTlid.length;
        dhtTlid = dhtTlid >= 0 ? dhtTlid : 0;
        int dhtBsdt = bhtBsdt.length - shtBsdt.length;
        dhtBsdt = dhtBsdt >= 0 ? dhtBsdt : 0;
        int dservName = bservName.length - sservName.length;
        dservName = dservName >= 0 ? dservName : 0;
        int dafsRespCodePos = bAfsRespCodePos.length - safsRespCodePos.length;
        dafsRespCodePos = dafsRespCodePos >= 0 ? dafsRespCodePos : 0;

        //copy real values over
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

        //Render Real Display Header
        System.arraycopy(bdateLog, 0, realDspHdr, 233, bdateLog.length);
        System.arraycopy(btimeLog, 0, realDspHdr, 241, btimeLog.length);
        System.arraycopy(btisLog, 0, realDspHdr, 247, btisLog.length);
        System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length);
        System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length);
        System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length);
        System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length);
        System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length);
        // The 10-byte code field is split in two. "AF0302" right-aligned in 10 spaces is "
        // AF0302", so "    A" goes to 50-54 and "F0302" to 304-308.
        System.arraycopy(btrcd, 0, realDspHdr, 50, 5);
        System.arraycopy(btrcd, 5, realDspHdr, 304, 5);
        System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length);
        System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length);
        System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length);
        System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length);
        System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length);
        System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length);
        System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length);

        // Both buffers hold only padding, so these writes blank fields rather than carry data.
        byte[] amt = new byte[18];
        byte[] desc = new byte[40];
        Arrays.fill(amt, (byte) '0');
        Arrays.fill(desc, (byte) ' ');

        // Zeros fill 286-303. Spaces fill 62-71, 209-232 and 280-285, which use desc bytes 0-9,
        // 10-33 and 34-39.
        System.arraycopy(amt, 0, realDspHdr, 286, 18);
        System.arraycopy(desc, 0, realDspHdr, 62, 10);
        System.arraycopy(desc, 10, realDspHdr, 209, 24);
        System.arraycopy(desc, 34, realDspHdr, 280, 6);

        // Bytes 55-61, 72-91, 151-180 and 309-311 are never written here, so they still hold the
        // shifted copy of the first request header.
        return realDspHdr;
    }
}
