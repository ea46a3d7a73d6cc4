/*
 * Forwards an AFS1620 transaction over HTTP and turns the reply into a field map for the endpoint
 * framework. execute hands each request to processHashMap. That method takes the caller's raw
 * bytes, or builds them with an SLMBASEParser, and splits off a 303-byte dispatch header and a
 * 381-byte request header. It sends a 312-byte dispatch header filled by reformatWithAFSData,
 * followed by the request body. It then drops the reply's first 312 bytes, puts the saved headers
 * back in front of the reply body, and lets the parser turn the result into a map. A status code
 * and three error description fields are set on that map before it is returned.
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

public class AFS1620Service extends ServerEPJAVAAbstract {

    public AFS1620Service() {
    }

    public void initialize() throws Exception {
    }

    /**
     * Delegates every request to processHashMap, so exceptions thrown before the HTTP call, such
     * as those from a raw message that is too short, propagate to the caller.
     */
    public ServerEPJAVAResponse execute(ServerEPJAVARequest cr) throws Exception {        
        return processHashMap(cr);
        
    }

    /**
     * Builds the parser with the application code from the APPCODE property and fixed message,
     * header and body names. It is called at most once per request, and the instance serves both
     * building the request and reading the reply.
     */
    private SLMBASEParser createParser(HashMap<String, String> properties) throws Exception {
        return new SLMBASEParser(this.getOperationsLoader().getBasePath(), properties.get("APPCODE"), false, "message", "header", "body", "subBody", "I13SID", "I13DID", "I13MSTA", "E13NREC", "E13TRCD", "E13MREC", "E13SRCK", "E13USER", "E13SRCH", null, "E13RPRC", "E13RRNO", "UTF-8", null);
    }

    private ServerEPJAVAResponse processHashMap(ServerEPJAVARequest cr) throws Exception {
                        
        HashMap<String, String> mappedData = cr.getMappedData();
        HashMap<String, String> properties = this.getProperties();                                   
        String transactionCode = "AFS1620";
        // Names the response-map key whose value must equal 00, in any letter case, for the reply
        // to count as successful.
        String respStatusField = properties.get("AFSRESPFLD");
        byte[] rawData = cr.getRawData();
        SLMBASEParser parser = null;
        // Callers may send prebuilt bytes. Only when none arrive is the request built from the
        // mapped fields, and the parser is then kept for reading the reply.
        if (rawData == null) {

            // get the abcs request
            parser = createParser(properties);
            rawData = parser.getRequest(mappedData, transactionCode, cr.getServiceName(), true);
        }               
        /**
         * byte[] rawData => 
         * 
         *  |WS/DISPATCH HEADER|EBS REQUEST HEADER|AFS1620 REQUEST BODY|
         *  |303               |381               |varies              |
         * 
         * The outgoing message gets a 312 byte dispatch header followed by the AFS1620 request body.
        **/

        byte[] realDspHdr = new byte[312];
        
        /* take the data which is The WSHEADER and DSPCOMM Information */
        byte[] wsDspHdr = new byte[303];
        // rawData must hold at least 684 bytes, the two headers together. Anything shorter makes
        // one of these copies throw IndexOutOfBoundsException before any network call.
        System.arraycopy(rawData, 0, wsDspHdr, 0, wsDspHdr.length);
        /** The dispatch header is really 312 bytes with the attach area used for the remote connection
         * data to ABCS */
        Arrays.fill(realDspHdr, (byte) ' ');
        
        /* The EBSREQ header is then copied off */
        byte[] ebsHdr = new byte[381];
        System.arraycopy(rawData, wsDspHdr.length, ebsHdr, 0, ebsHdr.length);

        /* Copy off AFSReq Body at ws&ebs offset */
        int afsPos = ebsHdr.length+wsDspHdr.length;
        // Everything past byte 684 is the body, so a message of exactly 684 bytes gives an empty
        // body.
        byte[] afsDat = new byte[rawData.length-afsPos];
        System.arraycopy(rawData, afsPos, afsDat, 0, afsDat.length);
        
        // Placing the 303-byte header at offset 9 fills bytes 9 to 311, exactly ending the
        // 312-byte array. reformatWithAFSData later overwrites chosen ranges of it, including
        // bytes 0 to 49 and 304 to 311.
        System.arraycopy(wsDspHdr, 0, realDspHdr, 9, wsDspHdr.length);

        byte[] mqDat = new byte[realDspHdr.length+afsDat.length];    
        /** Fill in the dispatch header fields */

        realDspHdr = reformatWithAFSData(realDspHdr,afsDat, cr, mappedData);
        System.arraycopy(realDspHdr, 0, mqDat, 0, realDspHdr.length);
        System.arraycopy(afsDat, 0, mqDat, realDspHdr.length, afsDat.length);
        this.enqueueCommsLog(cr, true, "ASCII", mqDat);
        
        HTTPMessage response = null;
        boolean isTimeout = false;
        String[] respDes = new String[3];
        HTTPClient client = null;
        try {
            // Any failure from here on is caught below and reported as a timeout. That includes a
            // missing port or timeout property, which makes Integer.parseInt throw
            // NumberFormatException. The host falls back to localhost when AFSMQIP is absent.
            client = new HTTPClient(properties.getOrDefault("AFSMQIP", "localhost"), Integer.parseInt(properties.get("AFSMQPORT")), false, Integer.parseInt(properties.get("AFSMQCONNTIMEOUT")), Integer.parseInt(properties.get("AFSMQREADTIMEOUT")));
            client.connect();

            HashMap<String, String> httpHeader = new HashMap<>();
            // Content-Length covers the whole message, the 312-byte dispatch header plus the body.
            httpHeader.put("Content-Length", String.valueOf(mqDat.length));
            response = client.writeAndRead(null, cr.getServiceName(), null, httpHeader, "POST", mqDat, true, true);
        } catch (Exception ex) {
            response = null;
            isTimeout = true;
            respDes[0] = ex.toString();                       
            StackTraceElement[] stackTrace = ex.getStackTrace();
            // respDes[0] holds the exception text, and respDes[1] and respDes[2] take the first
            // two stack frames. With no exception, all three stay null and are still written into
            // the response map.
            for (int i = 1, j = 0; i < respDes.length; i++, j++) {
                respDes[i] = stackTrace[j].toString();
            }
        } finally {
            // Runs on success and failure alike, so the connection is always closed before the
            // reply is parsed.
            if (client != null) {
                client.close();
                client = null;
            }
        }
        
        /* by default we do not attempt to fill the Responses return */
        HashMap<String, String> respHash = new HashMap<>();
        
        /* default status, kept when the response reports success */
        String status = "/AA";

        // Replies shorter than the 312-byte dispatch header are not parsed and end as .DPC9998. A
        // null reply that came without an exception ends the same way.
        if (response != null && response.getData().length >= realDspHdr.length) {
                        
            // format data from response
            byte[] respDat = response.getData();
            // The reply's first 312 bytes are treated as its own dispatch header and discarded.
            // The body that follows is framed again with the request's saved 303-byte and 381-byte
            // headers, so the parser sees the same layout as the request.
            afsDat = new byte[respDat.length-realDspHdr.length];
            System.arraycopy(respDat, realDspHdr.length, afsDat, 0, afsDat.length);

            this.enqueueCommsLog(cr, false, "ASCII", afsDat);
            
            /* Put the response back together */
            byte [] afsResp = new byte[wsDspHdr.length+ebsHdr.length+afsDat.length];
            
            System.arraycopy(wsDspHdr, 0, afsResp, 0, wsDspHdr.length); // copy/store response
            System.arraycopy(ebsHdr, 0, afsResp, wsDspHdr.length, ebsHdr.length); // copy/store response
            System.arraycopy(afsDat, 0, afsResp, wsDspHdr.length+ebsHdr.length, afsDat.length); // copy/store response
            /* mark the header status as "/AA" */
            afsResp[89] = 47;
            afsResp[90] = 65;
            afsResp[91] = 65;
            /* Get the parser to deformat the response */
            if (parser == null) {
                // Created here only when the caller supplied raw bytes, so no parser was built for
                // the request.
                parser = createParser(properties);
            }
            respHash = parser.getResponse(afsResp, false, transactionCode, cr.getServiceName(), false, false, false).getHashMap();

            String respStatus = respHash.get(respStatusField);
            // A missing field fails, as does any value other than 00. For example, 0 or 01 gives
            // .DPC9998, and the default /AA survives only for 00.
            if (respStatus == null || !respStatus.equalsIgnoreCase("00")) {
                status = ".DPC9998";
            }
            
        } else if (isTimeout) {
            // Set only when the connect, send or read step threw, including on configuration
            // errors.
            status = ".DPC9992";
        } else {
            status = ".DPC9998";
        }
        
        // When nothing was parsed, the request's own fields are echoed back, so the caller still
        // gets a full map that carries the status.
        if(respHash.size() == 0) {
            respHash.putAll(cr.getMappedData());
        }
        // These four keys are set on every path, replacing any values the parser produced under
        // the same names.
        respHash.put("message/header/I13MSTA", status);
        respHash.put("message/header/E13RPDS1", respDes[0]);
        respHash.put("message/header/E13RPDS2", respDes[1]);
        respHash.put("message/header/E13RPDS3", respDes[2]);
                                
        return new ServerEPJAVAResponse(respHash, false);
    }

    public void shutdown() throws Exception {
    }

    /* Fill the dispatch header with the request, journal and routing fields */
    public byte[] reformatWithAFSData(byte[] realDspHdr, byte[] afsDat, ServerEPJAVARequest cr, HashMap<String, String> mappedData) {
        
        // Formats the request time in the JVM's default time zone. For a request at 14:05:09.007,
        // the time fields become 140509 and 007.
        SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
        SimpleDateFormat sdfTm = new SimpleDateFormat("SSS");
        
        Date date = new Date(cr.getRequestTime());
        
        // number of characters to respective size 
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
        
        // Each journal field is read from the body path first, and from the nested abcsreq path
        // only when the first is absent.
        String strhtSeq = (mappedData.get("message/body/TLBSEQ_journalSeq") != null ? mappedData.get("message/body/TLBSEQ_journalSeq") : mappedData.get("message/body/abcsreq/TLBSEQ_journalSeq"));
        String strhtTlid = (mappedData.get("message/body/TLBID_tellerID") != null ? mappedData.get("message/body/TLBID_tellerID") : mappedData.get("message/body/abcsreq/TLBID_tellerID"));
        String strbsdt = (mappedData.get("message/body/TLBTDT_transactionDate") != null ? mappedData.get("message/body/TLBTDT_transactionDate") : mappedData.get("message/body/abcsreq/TLBTDT_transactionDate"));
        
        byte[] sdateLog = sdfD.format(date).getBytes(); // yyyymmdd
        byte[] stimeLog = sdfT.format(date).getBytes(); // hhmmss
        byte[] stisLog = sdfTm.format(date).getBytes(); // milliseconds
        // String.getBytes uses the platform default charset, so the field sizes below assume one
        // byte per character.
        byte[] srmtIp = cr.getRemoteIp().getBytes();
        byte[] srmtPort = cr.getRemotePort().getBytes();        
        byte[] sRefConn = cr.getReference().getBytes();
        byte[] sRefReq = cr.getCount().getBytes();
        byte[] sRefNod = cr.getNode().getBytes();
        // The transaction code sent in the header is fixed and does not come from the request.
        byte[] strcd = "AF1620".getBytes();
        byte[] swebService = cr.getServiceName().getBytes();
        byte[] stoTime = String.valueOf(cr.getTimeoutTime()).getBytes();
        // A missing journal sequence or business date becomes a single 0, and a missing teller ID
        // becomes a single space, before padding.
        byte[] shtSeq = (strhtSeq != null ? strhtSeq.getBytes() : new byte[]{'0'});    
        byte[] shtTlid = (strhtTlid != null ? strhtTlid.getBytes() : new byte[]{' '});
        byte[] shtBsdt = (strbsdt != null ? strbsdt.getBytes() : new byte[]{'0'});
        byte[] sservName = getInstanceName().getBytes();
        byte[] safsRespCodePos = "85".getBytes();
        
        //Pad out all dispatch header elements with 0 for numerics, and hex32 for alpha 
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
        
        // Set update length, and deficit values for each array
        int ldateLog = sdateLog.length>=bdateLog.length ? bdateLog.length : sdateLog.length;
        int ltimeLog = stimeLog.length>=btimeLog.length ? btimeLog.length : stimeLog.length;         
        int ltisLog = stisLog.length>=btisLog.length ? btisLog.length: stisLog.length;         
        int lrmtIp = srmtIp.length>=brmtIp.length ? brmtIp.length : srmtIp.length;
        int lrmtPort = srmtPort.length>=brmtPort.length ? brmtPort.length : srmtPort.length;
        int lrefConn = sRefConn.length>=brefConn.length ? brefConn.length : sRefConn.length;
        int lrefReq = sRefReq.length>=brefReq.length ? brefReq.length : sRefReq.length;
        int lrefNod = sRefNod.length>=brefNod.length ? brefNod.length : sRefNod.length;
        int ltrcd = strcd.length>=btrcd.length ? btrcd.length : strcd.length;
        int lwebService = swebService.length>=bwebService.length ? bwebService.length : swebService.length;
        int ltoTime = stoTime.length>=btoTime.length ? btoTime.length : stoTime.length; 
        int lhtSeq = shtSeq.length>=bhtSeq.length ? bhtSeq.length : shtSeq.length;         
        int lhtTlid = shtTlid.length>=bhtTlid.length ? bhtTlid.length : shtTlid.length;         
        int lhtBsdt = shtBsdt.length>=bhtBsdt.length ? bhtBsdt.length : shtBsdt.length;         
        int lservName = sservName.length>=bservName.length ? bservName.length: sservName.length; 
        int lafsRespCodePos= safsRespCodePos.length>=bAfsRespCodePos.length? bAfsRespCodePos.length : safsRespCodePos.length;         
        
        int ddateLog = (ddateLog = bdateLog.length-sdateLog.length) >= 0 ? ddateLog : 0;  
        int dtimeLog = (dtimeLog = btimeLog.length-stimeLog.length) >= 0 ? dtimeLog : 0;        
        int dtisLog = (dtisLog = btisLog.length-stisLog.length) >= 0 ? dtisLog : 0;        
        int drmtIp = (drmtIp = brmtIp.length-srmtIp.length) >= 0 ? drmtIp : 0;
        int drmtPort = (drmtPort = brmtPort.length-srmtPort.length) >= 0 ? drmtPort : 0;
        int drefConn = (drefConn = brefConn.length-sRefConn.length) >= 0 ? drefConn : 0;
        int drefReq = (drefReq = brefReq.length-sRefReq.length) >= 0 ? drefReq : 0;
        int drefNod = (drefNod = brefNod.length-sRefNod.length) >= 0 ? drefNod : 0;
        int dtrcd = (dtrcd = btrcd.length-strcd.length) >= 0 ? dtrcd : 0;
        int dwebService = (dwebService = bwebService.length-swebService.length) >= 0 ? dwebService : 0;
        int dtoTime = (dtoTime = btoTime.length - stoTime.length) >= 0 ? dtoTime : 0; 
        int dhtSeq = (dhtSeq = bhtSeq.length-shtSeq.length) >= 0 ? dhtSeq : 0;        
        int dhtTlid = (dhtTlid = bhtTlid.length-shtTlid.length) >= 0 ? dhtTlid : 0;        
        int dhtBsdt= (dhtBsdt = bhtBsdt.length-shtBsdt.length) >= 0 ? dhtBsdt : 0;        
        int dservName = (dservName = bservName.length-sservName.length) >= 0 ? dservName : 0;     
        int dafsRespCodePos = (dafsRespCodePos = bAfsRespCodePos.length-safsRespCodePos.length) >= 0 ? dafsRespCodePos : 0;     
        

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
       
        /** 
            *** REFER TO THE POSITION OF THE DATA IN THE DISPATCH HEADER AND UPDATE APPROPRIATELY
        **/       
        System.arraycopy(bdateLog, 0, realDspHdr, 233, bdateLog.length);
        System.arraycopy(btimeLog, 0, realDspHdr, 241, btimeLog.length);
        System.arraycopy(btisLog, 0, realDspHdr, 247, btisLog.length);
        // These writes land over the header that processHashMap copied in at offset 9. Offsets 0
        // to 44 now hold the remote IP and 45 to 49 hold the port.
        System.arraycopy(brmtIp, 0, realDspHdr, 0, brmtIp.length);
        System.arraycopy(brmtPort, 0, realDspHdr, 45, brmtPort.length);
        System.arraycopy(brefConn, 0, realDspHdr, 92, brefConn.length);
        System.arraycopy(brefReq, 0, realDspHdr, 104, brefReq.length);
        System.arraycopy(brefNod, 0, realDspHdr, 106, brefNod.length);
        /* TRCD is split across two 5-byte fields */
        System.arraycopy(btrcd, 0, realDspHdr, 50, 5);
        // AF1620 right-justified in 10 bytes is four spaces then AF1620. Offset 50 therefore gets
        // four spaces and A, and offset 304 gets F1620.
        System.arraycopy(btrcd, 5, realDspHdr, 304, 5);
        System.arraycopy(bwebService, 0, realDspHdr, 108, bwebService.length);
        System.arraycopy(btoTime, 0, realDspHdr, 138, btoTime.length);
        System.arraycopy(bhtSeq, 0, realDspHdr, 181, bhtSeq.length);
        System.arraycopy(bhtTlid, 0, realDspHdr, 190, bhtTlid.length);
        System.arraycopy(bhtBsdt, 0, realDspHdr, 200, bhtBsdt.length);
        System.arraycopy(bservName, 0, realDspHdr, 250, bservName.length);
        // The fixed value 85 is right-justified in 3 bytes, giving a space then 85 at offsets 206
        // to 208.
        System.arraycopy(bAfsRespCodePos, 0, realDspHdr, 206, bAfsRespCodePos.length);
        byte[] amt = new byte[18];
        byte[] desc = new byte[40];         
        Arrays.fill(amt, (byte) '0');
        Arrays.fill(desc, (byte) ' ');        

        // An 18-byte zero amount fills offsets 286 to 303, ending right before the second TRCD
        // half at 304.
        System.arraycopy(amt, 0, realDspHdr, 286, 18);
        // The 40 blank description bytes are split 10, 24 and 6 across offsets 62, 209 and 280.
        System.arraycopy(desc, 0, realDspHdr, 62, 10);
        System.arraycopy(desc, 10, realDspHdr, 209, 24);
        System.arraycopy(desc, 34, realDspHdr, 280, 6);


        // The array passed in is filled in place and returned, and processHashMap reassigns its
        // variable from this return value.
        return realDspHdr;
    }
}
