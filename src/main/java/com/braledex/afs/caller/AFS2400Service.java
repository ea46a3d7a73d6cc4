/*
 * Forwards one request to a remote HTTP endpoint and turns the reply into a field map. execute
 * hands each request to processHashMap. That method takes the raw bytes, or builds them from the
 * mapped fields, and splits them into a 303-byte display header, a 381-byte second header and a
 * body. It sends the body behind a 312-byte header filled in by reformatWithAFSData. It strips the
 * reply's 312-byte header and puts the two original headers back in front so the parser can read
 * it, then sets a status code and trims surplus subBody records. Nothing is kept on the instance
 * between calls apart from its properties.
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

public class AFS2400Service extends ServerEPJAVAAbstract {

    @Override
    public void initialize() throws Exception {
    }

    @Override
    public ServerEPJAVAResponse execute(ServerEPJAVARequest cr) throws Exception {
        return processHashMap(cr);
    }

    @Override
    public void shutdown() throws Exception {
    }

    /**
     * The response map holds the parsed reply fields, or the request's own fields when nothing was
     * parsed, plus I13MSTA and three description fields. I13MSTA is "/AA" when the reply's tcResp
     * field equals "00", ".DPC9992" when the connect or exchange threw, and ".DPC9998" otherwise.
     */
    private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr) throws Exception {
        HashMap<String, String> hm = cr.getMappedData();
        HashMap<String, String> prop = this.getProperties();
        String tc = "AFS2400",
                tcResp = prop.get("AFSRESPFLD");
        byte[] bdat = cr.getRawData();

        // One parser is built per call from the operations base path and the APPCODE property. It
        // builds the request bytes when none arrived and later parses the rebuilt reply.
        SLMBASEParser parser = new SLMBASEParser(this.getOperationsLoader().getBasePath(),
                prop.get("APPCODE"), false, "message", "header", "body",
                "subBody", "I13SID", "I13DID", "I13MSTA", "E13NREC", "E13TRCD",
                "E13MREC", "E13SRCK", "E13USER", "E13SRCH", null, "E13RPRC",
                "E13RRNO", "UTF-8", null);
        // Raw bytes win; the mapped fields are used only when none were sent. Either way the
        // buffer needs at least 684 bytes (303 + 381), or the copies below throw.
        if (bdat == null) {
            bdat = parser.getRequest(hm, tc, cr.getServiceName(), true);
        }

        byte[] realDspHdr = new byte[312];
        byte[] wsDspHdr = new byte[303];
        // copy the incoming display header
        System.arraycopy(bdat, 0, wsDspHdr, 0, wsDspHdr.length);
        Arrays.fill(realDspHdr, (byte) 0x20);

        // Bytes 303..683 are not sent, but they are kept so the reply can be rebuilt in the
        // request's layout for the parser.
        byte[] ebsHdr = new byte[381];
        System.arraycopy(bdat, wsDspHdr.length, ebsHdr, 0, ebsHdr.length);

        // afsPos = 303 + 381 = 684, so a 1000-byte request leaves a 316-byte body.
        int afsPos = ebsHdr.length + wsDspHdr.length;

        byte[] afsDat = new byte[bdat.length - afsPos];
        System.arraycopy(bdat, afsPos, afsDat, 0, afsDat.length);

        // Incoming header byte n lands at outgoing byte n + 9; since 303 + 9 = 312, the copy runs
        // to the array's end.
        System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);
        // Sizing before reformatting holds because reformatWithAFSData writes into this same
        // 312-byte array and returns it.
        byte[] mqDat = new byte[realDspHdr.length + afsDat.length];
        realDspHdr = reformatWithAFSData(realDspHdr, afsDat, cr, hm);

        System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length);
        System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length);

        //Log request
        this.enqueueCommsLog(cr, true, "ASCII", mqDat);

        HTTPMessage resp = null;
        boolean isTimeout = false;
        String[] respDes = new String[3];
        HTTPClient hc = null;

        try {
            // The host defaults to localhost, but the port and both timeouts must be numeric
            // properties. A missing one makes parseInt throw inside this try, and the call ends as
            // .DPC9992 without connecting.
            hc = new HTTPClient(prop.getOrDefault("AFSMQIP", "localhost"), Integer.parseInt(prop.get("AFSMQPORT")), false, Integer.parseInt(prop.get("AFSMQCONNTIMEOUT")), Integer.parseInt(prop.get("AFSMQREADTIMEOUT")));
            hc.connect();
            HashMap<String, String> httpHeader = new HashMap<>();
            httpHeader.put("Content-Length", String.valueOf(mqDat.length));
            resp = hc.writeAndRead(null, cr.getServiceName(), null, httpHeader, "POST", mqDat, true, true);
        } catch (Exception ex) {
            resp = null;
            isTimeout = true;
            // respDes gets the exception text plus the top two stack frames (se[0] into slot 1,
            // se[1] into slot 2). They become E13RPDS1..3, which stay null when nothing threw.
            respDes[0] = ex.toString();
            StackTraceElement[] se = ex.getStackTrace();

            for (int i = 1, j = 0; i < respDes.length; i++, j++) {
                respDes[i] = se[j].toString();
            }
        } finally {
            if (hc != null) {
                hc.close();
                hc = null;
            }
        }

        HashMap<String, String> respHash = new HashMap<>();
        String msta = "/AA";
        // isTimeout is set only when resp is null, so any reply of at least 312 bytes takes this
        // branch.
        if (resp != null && resp.getData().length >= realDspHdr.length) {
            byte[] respDat = resp.getData();
            afsDat = new byte[respDat.length - realDspHdr.length];
            // The reply starts with a 312-byte header, which is dropped. A reply shorter than that
            // is not read and gives .DPC9998.
            System.arraycopy(respDat, realDspHdr.length, afsDat, 0, afsDat.length);
            //Log response
            this.enqueueCommsLog(cr, false, "ASCII", afsDat);

            //rebuild the response with the original display header
            byte[] afsResp = new byte[wsDspHdr.length + ebsHdr.length + afsDat.length];
            // A 412-byte reply gives a 100-byte body, and the buffer becomes 303 + 381 + 100 = 784
            // bytes.
            System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length);
            System.arraycopy(ebsHdr, 0, afsResp, wsDspHdr.length, ebsHdr.length);
            System.arraycopy(afsDat, 0, afsResp, wsDspHdr.length + ebsHdr.length, afsDat.length);
            // Bytes 89..91 lie inside the copied display header and are set to "/AA", whatever the
            // request held there.
            afsResp[89] = '/';
            afsResp[90] = 'A';
            afsResp[91] = 'A';
            respHash = parser.getResponse(afsResp, false, tc, cr.getServiceName(), false, false, false).getHashMap();
            String respStatus = respHash.get(tcResp);
            // The match ignores case but is otherwise exact, so a missing field or " 00" gives
            // .DPC9998 while the parsed fields are still returned.
            if (respStatus == null || !respStatus.equalsIgnoreCase("00")) {
                msta = ".DPC9998";
            }
        } else if (isTimeout) {
            //timeout or connection failure
            msta = ".DPC9992";
        } else {
            // Reached when writeAndRead returns null or a reply shorter than 312 bytes.
            msta = ".DPC9998";
        }
        // remove trailing records beyond the reported number of transactions
        try {
            // This block runs on every outcome. With nothing parsed, the map is empty and the
            // count is null, so nothing is removed.
            String noOfTrans = respHash.get("message/body/T14NOTXN_noOfTransaction");
            if (noOfTrans != null && noOfTrans.trim().length() > 0) {
                // rec is the highest kept index, counting from zero. A count of 3 gives rec 2:
                // keys ending _@0.._@2 stay, while _@3 and higher go.
                int rec = Integer.parseInt(noOfTrans.trim()) - 1;
                int idx = -1;
                int occ = -1;
                // Looping over a copied key array lets entries be removed mid-loop without a
                // ConcurrentModificationException.
                for (String k : respHash.keySet().toArray(new String[0])) {
                    if (k.startsWith("message/body/subBody")) {
                        occ = k.indexOf("_@");
                        if (occ >= 0) {
                            // The index is everything after "_@". A non-numeric suffix throws, the
                            // catch below swallows it, the removals so far stand and E13NREC is
                            // not written.
                            idx = Integer.valueOf(k.substring(occ + 2));
                        } else {
                            idx = -1;
                        }
                        if (idx > rec) {
                            respHash.remove(k);
                        } //no records returned
                        else if (rec == -1) {
                            respHash.remove(k);
                        }
                    }
                }
            }
            // When a parsed reply has no count, E13NREC is stored as null. With no reply nothing
            // is put, so the request fields are echoed below.
            if (respHash.size() > 0) {
                respHash.put("message/header/E13NREC", noOfTrans);
            }
        } catch (Exception ex) {
        }
        // Only an empty map takes the request's fields, so the caller gets its own input back with
        // the status fields added.
        if (respHash.size() == 0) {
            respHash.putAll(cr.getMappedData());
        }
        // Status and descriptions are written last, so they override same-named keys from the
        // reply or the echoed request.
        respHash.put("message/header/I13MSTA", msta);

        respHash.put("message/header/E13RPDS1", respDes[0]);
        respHash.put("message/header/E13RPDS2", respDes[1]);
        respHash.put("message/header/E13RPDS3", respDes[2]);

        return new ServerEPJAVAResponse(respHash, false);
    }

    /**
     * Writes fixed positions of the header in place and returns the same array; afsDat is not
     * read. Each value is encoded with the platform default charset, cut to its field width
     * keeping its leading bytes, and right-aligned over a '0' or space filler. Bytes not written
     * keep what the caller put there.
     */
    public byte[] reformatWithAFSData(byte[] realDspHdr, byte[] afsDat, ServerEPJAVARequest cr, HashMap<String, String> hm) {
        // These formats use the JVM default time zone; a request at 14:05:09.007 gives "140509"
        // and "007".
        SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
        SimpleDateFormat sdfTm = new SimpleDateFormat("SSS");
        Date dt = new Date(cr.getRequestTime());
        byte[] bdateLog = new byte[8];        //RequestTimeDate
        byte[] btimeLog = new byte[6];        //RequestTimeTime
        byte[] btisLog = new byte[3];         // RequestTimeMilis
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
        // Sequence, teller ID and transaction date come from message/body, or from
        // message/body/abcsreq when absent there. If both are missing, the values "0", " " and "0"
        // below are used.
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
        byte[] strcd = "AF2400".getBytes();
        byte[] swebService = cr.getServiceName().getBytes();
        // The timeout is written as decimal digits into a 13-byte field filled with '0', so 30000
        // becomes "0000000030000".
        byte[] stoTime = String.valueOf(cr.getTimeoutTime()).getBytes();
        byte[] shtSeq = strhtSeq != null ? strhtSeq.getBytes() : new byte[]{'0'};
        byte[] shtTlid = strhtTlid != null ? strhtTlid.getBytes() : new byte[]{' '};
        byte[] shtBsdt = strbsdt != null ? strbsdt.getBytes() : new byte[]{'0'};
        byte[] sservName = this.getInstanceName().getBytes();
        byte[] safsRespCodePos = "58".getBytes();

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

        // Each length is the smaller of value and field size, so a 40-byte service name copies
        // only its first 30 bytes.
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

        // right-align each value inside its fixed-width field
        int ddateLog, drmtIp, drmtPort, drefConn, drefReq, drefNod, dtrcd, dwebService, dtoTime, dhtSeq, dhtTlid, dhtBsdt, dservName, dafsRespCodePos, dtimeLog, dtisLog;
        // Each offset is field size minus value size, floored at 0. Port "8080" in the 5-byte
        // field gives offset 1 and " 8080"; an over-long value starts at 0 and is cut on the
        // right.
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

        // Outgoing layout: IP 0..44, port 45..49, reference 92..103, count 104..105, node
        // 106..107, service 108..137, timeout 138..150, sequence 181..189, teller 190..199, date
        // 200..205, request date 233..240, time 241..246, millis 247..249, instance name 250..279.
        System.arraycopy(bdateLog, 0, realDspHdr, 233, bdateLog.length);
        System.arraycopy(btimeLog, 0, realDspHdr, 241, btimeLog.length);
        System.arraycopy(btisLog, 0, realDspHdr, 247, btisLog.length);
        System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length);
        System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length);
        System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length);
        System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length);
        System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length);
        //transaction code is split into two 5-character parts
        System.arraycopy(btrcd, 0, realDspHdr, 50, 5);
        // "AF2400" right-aligned in the 10-byte space field is four spaces then AF2400. Bytes
        // 50..54 get "    A" and bytes 304..308 get "F2400".
        System.arraycopy(btrcd, 5, realDspHdr, 304, 5);

        System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length);
        System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length);
        System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length);
        System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length);
        System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length);
        System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length);
        //position of the AFS response code
        System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length);

        byte[] amt = new byte[18];
        byte[] desc = new byte[40];

        Arrays.fill(amt, (byte) '0');
        Arrays.fill(desc, (byte) ' ');

        System.arraycopy(amt, 0, realDspHdr, 286, 18);
        // Eighteen zeros fill 286..303, and the 40 spaces split 10 + 24 + 6 over 62..71, 209..232
        // and 280..285. Those ranges are blanked whatever the incoming header held.
        System.arraycopy(desc, 0, realDspHdr, 62, 10);
        System.arraycopy(desc, 10, realDspHdr, 209, 24);
        System.arraycopy(desc, 34, realDspHdr, 280, 6);
        return realDspHdr;
    }
}
