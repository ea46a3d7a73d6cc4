/*
 * Relays one request to a back end over HTTP and maps the reply back. The raw request bytes, or
 * bytes the parser builds from the request map, are split into a 303-byte header, a 420-byte
 * header and a trailing payload. The first header is shifted into a 312-byte header, and
 * reformatWithAFSData overwrites that header's fields from the request. That header and the
 * payload are posted together. The reply's first 312 bytes are dropped and the rest is placed
 * behind the two original request headers for the parser to read. A status code chosen from the
 * outcome, plus any exception text, is written into header keys of the returned map.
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

public class AFS1300Service extends ServerEPJAVAAbstract {

    /**
     * No setup is needed, since every setting is read from the properties on each request.
     */
    @Override
    public void initialize() throws Exception {

    }

    @Override
    public ServerEPJAVAResponse execute(ServerEPJAVARequest cr) throws Exception {
        return processHashMap(cr);
    }

    /**
     * The parser is built before the HTTP call because it both builds the request and parses the
     * reply. Parser failures propagate to the caller, while failures inside the try block become a
     * status code in the map.
     */
    private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr) throws Exception {

        HashMap<String, String> hm = cr.getMappedData();
        HashMap<String, String> prop = getProperties();
        String tc = "AFS1300";

        // Holds the name of the map key whose value must equal "00" for the reply to count as
        // successful.
        String tcResp = prop.get("AFSRESPFLD");

        byte[] bdat = cr.getRawData();


        SLMBASEParser parser = new SLMBASEParser(getOperationsLoader().getBasePath(),
                prop.get("APPCODE"), false, "message", "header", "body", "subBody", null, null, null, null, null, null, "HDFILR", null, null, null, null,
                null, "UTF-8", null);
        // Raw bytes take priority, and the request map is used to build them only when none were
        // supplied.
        if (bdat == null) {

            bdat = parser.getRequest(hm, tc, cr.getServiceName(), true);

        }

        // 312 is 9 plus 303, so copying the 303-byte header at offset 9 fills it exactly to the
        // end.
        byte[] realDspHdr = new byte[312];

        byte[] wsDspHdr = new byte[303];


        System.arraycopy(bdat, 0, wsDspHdr, 0, wsDspHdr.length);//copy from the start of bdat for the length of wsDspHdr into the wsDspHdr
        Arrays.fill(realDspHdr, (byte) 0x20);

        byte[] mbaseHdr = new byte[420];

        // This copies bytes 303 to 722 of the request. These bytes are not sent, but they are
        // reused when the reply is rebuilt.
        System.arraycopy(bdat, wsDspHdr.length, mbaseHdr, 0, mbaseHdr.length);

        // afsPos is 723. A request shorter than this makes one of the copies or this allocation
        // throw before any network call.
        int afsPos = mbaseHdr.length + wsDspHdr.length;
        byte[] afsDat = new byte[bdat.length - afsPos];

        System.arraycopy(bdat, afsPos, afsDat, 0, afsDat.length);


        // In realDspHdr, offsets 0 to 8 plus any byte that reformatWithAFSData writes replace what
        // this copy puts there.
        System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);

        // Sizing mqDat before the reformat is fine, because reformatWithAFSData returns the same
        // 312-byte array.
        byte[] mqDat = new byte[realDspHdr.length + afsDat.length];

        realDspHdr = reformatWithAFSData(realDspHdr, afsDat, cr, hm);

        System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length);

        System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length);

        enqueueCommsLog(cr, true, "ASCII", mqDat);


        HTTPMessage resp = null;

        // The flag is set by any exception in the try block, such as a refused connection or an
        // unparsable port property, and not only by a read timeout.
        boolean isTimeout = false;
        // Slot 0 gets the exception text and slots 1 and 2 get stack frames. All three stay null
        // when no exception occurs, and the nulls are still stored in the response map.
        String[] respDes = new String[3];

        HTTPClient hc = null;
        try {

            // Host defaults to localhost, but the port and both timeouts have no default. A
            // missing or non-numeric value throws here and takes the failure path.
            hc = new HTTPClient(prop.getOrDefault("AFSMQIP", "localhost"),
                    Integer.parseInt(prop.get("AFSMQPORT")), false, Integer.parseInt(prop.get("AFSMQCONNTIMEOUT")), Integer.parseInt(prop.get("AFSMQREADTIMEOUT")));
            hc.connect();

            HashMap<String, String> httpHeader = new HashMap<>();
            httpHeader.put("Content-Length", String.valueOf(mqDat.length));

            // The Content-Length header is set from mqDat.length, so it matches the body exactly.
            resp = hc.writeAndRead(null, cr.getServiceName(), null, httpHeader, "POST", mqDat, true, true);


        } catch (Exception ex) {
            resp = null;
            isTimeout = true;
            respDes[0] = ex.toString();

            StackTraceElement[] se = ex.getStackTrace();

            // i fills respDes from slot 1 while j reads frames from 0. Slot 1 gets frame 0 and
            // slot 2 gets frame 1.
            for (int i = 1, j = 0; i < respDes.length; i++, j++) {
                respDes[i] = se[j].toString();
            }
        } finally {
            // The client is closed whether the exchange succeeded or failed.
            if (hc != null) {
                hc.close();
                hc = null;
            }
        }


        HashMap<String, String> respHash = new HashMap<>();
        // This default is kept only when the parsed status is "00".
        String msta = "/AA";
        // A reply is used only if it holds at least the 312-byte header. A null or shorter reply
        // falls to the else branch.
        if (resp != null && resp.getData().length >= realDspHdr.length) {

            byte[] respDat = resp.getData();

            //Reformat back
            afsDat = new byte[respDat.length - realDspHdr.length];

            // The reply's own header is discarded, and only the bytes after offset 312 are kept
            // and logged.
            System.arraycopy(respDat, realDspHdr.length, afsDat, 0, afsDat.length);

            enqueueCommsLog(cr, false, "ASCII", afsDat);


            // The two headers come from the request, not the reply, so the parser sees the
            // request's header values followed by the reply payload.
            byte[] afsResp = new byte[wsDspHdr.length + mbaseHdr.length + afsDat.length];

            System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length);

            System.arraycopy(mbaseHdr, 0, afsResp, wsDspHdr.length, mbaseHdr.length);

            System.arraycopy(afsDat, 0, afsResp, wsDspHdr.length + mbaseHdr.length, afsDat.length);

            //Set Response status to success
            afsResp[89] = 0x2f;
            // Offsets 89 to 91 lie inside the 303-byte request header, so the request's bytes
            // there are replaced with "/AA", the same text as the default msta.
            afsResp[90] = 0x41;
            afsResp[91] = 0x41;

            respHash = parser.getResponse(afsResp, false, tc, cr.getServiceName(), false, false, false).getHashMap();

            String respStatus = respHash.get(tcResp);

            // A missing status or any code other than "00" (compared case-insensitively) gives
            // ".DPC9998".
            if (respStatus == null || !respStatus.equalsIgnoreCase("00")) {
                msta = ".DPC9998";
            }

        } else {
            // ".DPC9992" is used only when an exception was caught. A null reply without an
            // exception, or a reply shorter than 312 bytes, gives ".DPC9998".
            if (isTimeout) {
                msta = ".DPC9992";
            } else {
                msta = ".DPC9998";
            }

        }

        // When no reply was parsed, or parsing gave an empty map, the request's own fields are
        // echoed back, so the caller still gets its data plus the status keys.
        if (respHash.size() == 0) {
            respHash.putAll(cr.getMappedData());
        }

        // These keys are written last, so they override any keys with the same names from the
        // parse or the echoed request.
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
     * The method fills fixed-width fields from the request and from its time, then writes them
     * into realDspHdr at fixed offsets. It changes the passed array in place and returns that same
     * array.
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

        // Each of these three values is looked up under message/body first, then under
        // message/body/abcsreq.
        String strhtSeq = hm.get("message/body/TLBSEQ_journalSeq") != null ? hm.get("message/body/TLBSEQ_journalSeq") : hm.get("message/body/abcsreq/TLBSEQ_journalSeq");
        String strhtTlid = hm.get("message/body/TLBID_tellerID") != null ? hm.get("message/body/TLBID_tellerID") : hm.get("message/body/abcsreq/TLBID_tellerID");
        String strbsdt = hm.get("message/body/TLBTDT_transactionDate") != null ? hm.get("message/body/TLBTDT_transactionDate") : hm.get("message/body/abcsreq/TLBTDT_transactionDate");


        // getBytes uses the platform default charset, so a non-ASCII value can take more bytes
        // than it has characters.
        byte[] sdateLog = sdfD.format(dt).getBytes();
        byte[] stimeLog = sdfT.format(dt).getBytes();
        byte[] stisLog = sdfTm.format(dt).getBytes();
        byte[] srmtIp = cr.getRemoteIp().getBytes();
        byte[] srmtPort = cr.getRemotePort().getBytes();
        byte[] sRefConn = cr.getReference().getBytes();
        byte[] sRefReq = cr.getCount().getBytes();
        byte[] sRefNod = cr.getNode().getBytes();
        byte[] strcd = "AF1300".getBytes();
        byte[] swebService = cr.getServiceName().getBytes();
        byte[] stoTime = String.valueOf(cr.getTimeoutTime()).getBytes();
        // If a value is absent, a single '0' or space is used, which leaves the field as its fill
        // after the right-aligned copy.
        byte[] shtSeq = strhtSeq != null ? strhtSeq.getBytes() : new byte[]{0x30};
        byte[] shtTlid = strhtTlid != null ? strhtTlid.getBytes() : new byte[]{0x20};
        byte[] shtBsdt = strbsdt != null ? strbsdt.getBytes() : new byte[]{0x30};
        byte[] sservName = getInstanceName().getBytes();
        byte[] safsRespCodePos = "42".getBytes();


        // Numeric fields are filled with '0' and text fields with spaces, so short values come out
        // zero- or space-padded on the left.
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

        // The copy length is the shorter of the value and the field, so a copy never overruns the
        // field.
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

        // The offset right-aligns the value. A port "8080" (4 bytes) into a 5-byte field gives
        // offset 1, which yields " 8080". A value longer than its field gives offset 0.
        int ddateLog = bdateLog.length - sdateLog.length >= 0 ? (bdateLog.length - sdateLog.length) : 0;
        int dtimeLog = btimeLog.length - stimeLog.length >= 0 ? (btimeLog.length - stimeLog.length) : 0;
        int dtisLog = btisLog.length - stisLog.length >= 0 ? (btisLog.length - stisLog.length) : 0;
        int drmtIp = brmtIp.length - srmtIp.length >= 0 ? (brmtIp.length - srmtIp.length) : 0;
        int drmtPort = brmtPort.length - srmtPort.length >= 0 ? (brmtPort.length - srmtPort.length) : 0;
        int drefConn = brefConn.length - sRefConn.length >= 0 ? (brefConn.length - sRefConn.length) : 0;
        int drefReq = brefReq.length - sRefReq.length >= 0 ? (brefReq.length - sRefReq.length) : 0;
        int drefNod = brefNod.length - sRefNod.length >= 0 ? (brefNod.length - sRefNod.length) : 0;
        int dtrcd = btrcd.length - strcd.length >= 0 ? (btrcd.length - strcd.length) : 0;
        int dwebService = bwebService.length - swebService.length >= 0 ? (bwebService.length - swebService.length) : 0;
        int dtoTime = btoTime.length - stoTime.length >= 0 ? (btoTime.length - stoTime.length) : 0;
        int dhtSeq = bhtSeq.length - shtSeq.length >= 0 ? (bhtSeq.length - shtSeq.length) : 0;
        int dhtTlid = bhtTlid.length - shtTlid.length >= 0 ? (bhtTlid.length - shtTlid.length) : 0;
        int dhtBsdt = bhtBsdt.length - shtBsdt.length >= 0 ? (bhtBsdt.length - shtBsdt.length) : 0;
        int dservName = bservName.length - sservName.length >= 0 ? (bservName.length - sservName.length) : 0;
        int dafsRespCodePos = bAfsRespCodePos.length - safsRespCodePos.length >= 0 ? (bAfsRespCodePos.length - safsRespCodePos.length) : 0;

        // When a value is longer than its field, only its leading bytes are kept. A 50-byte IP
        // string keeps its first 45 bytes.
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

        // These fields cover offsets 0 to 54, 92 to 150 and 181 to 308 of realDspHdr. The gaps 55
        // to 61, 72 to 91, 151 to 180 and 309 to 311 keep the bytes shifted in from the request
        // header.
        System.arraycopy(bdateLog, 0, realDspHdr, 233, bdateLog.length);
        System.arraycopy(btimeLog, 0, realDspHdr, 241, btimeLog.length);
        System.arraycopy(btisLog, 0, realDspHdr, 247, btisLog.length);
        System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length);
        System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length);
        System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length);
        System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length);
        System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length);
        // "AF1300" right-aligned in 10 bytes is four spaces then "AF1300". Its first five bytes ("
        // A") go to offset 50 and the last five ("F1300") go to offset 304.
        System.arraycopy(btrcd, 0, realDspHdr, 50, 5);
        System.arraycopy(btrcd, 5, realDspHdr, 304, 5);
        System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length);
        System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length);
        System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length);
        System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length);
        System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length);
        System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length);
        // "42" right-aligned in 3 bytes is written as " 42" at offsets 206 to 208.
        System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length);

        byte[] amt = new byte[18];
        byte[] desc = new byte[40];

        Arrays.fill(amt, (byte) 0x30);
        Arrays.fill(desc, (byte) 0x20);

        // The 18 zeros fill offsets 286 to 303. The 40 spaces are split 10, 24 and 6 across
        // offsets 62, 209 and 280, which uses all of desc.
        System.arraycopy(amt, 0, realDspHdr, 286, 18);
        System.arraycopy(desc, 0, realDspHdr, 62, 10);
        System.arraycopy(desc, 10, realDspHdr, 209, 24);
        System.arraycopy(desc, 34, realDspHdr, 280, 6);

        return realDspHdr;
    }
}
