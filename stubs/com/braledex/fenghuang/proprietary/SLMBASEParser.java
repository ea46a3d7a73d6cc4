// Stand-in for the maker's SLMBASE message parser, which these machines cannot have: a fixed-width
// codec driven by the layout files <basePath>/<appCode>/<transform>.layout, used both ways.
// A layout line is "<path> <width>" or "<path> <width> <times>" for a repeated field, "#" starts
// a comment and "include <NAME>" takes the lines of <NAME>.layout.
package com.braledex.fenghuang.proprietary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SLMBASEParser {

    private final String basePath;
    private final String appCode;
    private final String root;
    private final Charset charset;

    public SLMBASEParser(String basePath, String appCode, boolean unused, String root, String header, String body,
            String subBody, String sid, String did, String msta, String nrec, String trcd, String mrec, String srck,
            String user, String srch, String spare, String rprc, String rrno, String charset, String spare2) {
        this.basePath = basePath;
        this.appCode = appCode;
        this.root = root;
        this.charset = Charset.forName(charset);
    }

    /** Lays the fields out one after another: left-aligned, space-padded, cut to their widths. */
    public byte[] getRequest(HashMap<String, String> fields, String transform, String serviceName, boolean unused)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Field field : layout(transform)) {
            byte[] value = fields.getOrDefault(field.key(), "").getBytes(charset);
            byte[] slot = new byte[field.width()];
            Arrays.fill(slot, (byte) ' ');
            System.arraycopy(value, 0, slot, 0, Math.min(value.length, slot.length));
            out.write(slot);
        }
        return out.toByteArray();
    }

    /** Reads the same layout back, values trimmed; fields past the end of the data are left out. */
    public SLMBASEResult getResponse(byte[] data, boolean unused, String transform, String serviceName,
            boolean unused2, boolean unused3, boolean unused4) throws IOException {
        HashMap<String, String> fields = new HashMap<>();
        int pos = 0;
        for (Field field : layout(transform)) {
            if (pos + field.width() > data.length) {
                break;
            }
            fields.put(field.key(), new String(data, pos, field.width(), charset).trim());
            pos += field.width();
        }
        return new SLMBASEResult(fields);
    }

    private List<Field> layout(String name) throws IOException {
        List<Field> fields = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(basePath, appCode, name + ".layout"))) {
            String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            if (parts[0].equals("include")) {
                fields.addAll(layout(parts[1]));
            } else if (parts.length > 2) {
                for (int n = 0; n < Integer.parseInt(parts[2]); n++) {
                    fields.add(new Field(root + "/" + parts[0] + "_@" + n, Integer.parseInt(parts[1])));
                }
            } else {
                fields.add(new Field(root + "/" + parts[0], Integer.parseInt(parts[1])));
            }
        }
        return fields;
    }

    private record Field(String key, int width) {
    }
}
