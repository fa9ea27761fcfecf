/*
 * Rebuilds a downloaded data set from packets that share a request id, then turns it into a CSV
 * file. The first packet for an id carries the field format and two byte lengths. Later packets
 * are appended to a temp index file until its length is reached, and then to a temp data file.
 * handleFinish walks the index, where each record is a length-prefixed entry plus a location,
 * reads that region of the data file and writes one CSV row per tick. State lives in two static
 * maps keyed by id, so putRequestInfo must run before handleFinish, and nuke clears both maps.
 */
package net.jalrotro.terminal.flatfiles;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.jalrotro.enums.DataType;
import net.jalrotro.enums.ReqArg;
import net.jalrotro.enums.SecType;
import net.jalrotro.terminal.Contract;
import net.jalrotro.terminal.api.utils.PriceCalc;
import net.jalrotro.terminal.cfg.Config;
import net.jalrotro.terminal.dev.Entry;
import net.jalrotro.terminal.dev.Location;
import net.jalrotro.terminal.dev.OptionEntry;
import net.jalrotro.terminal.dev.StockEntry;
import net.jalrotro.terminal.io.Packet;
import net.jalrotro.terminal.net.FITReader;
import net.jalrotro.terminal.types.DataRequest;

public class FileBuilder {

    /**
     * Per-id transfer state, created by the first packet for that id; within this class only nuke
     * removes it, so handleFinish leaves it in place.
     */
    private static final ConcurrentHashMap<Long, FileMeta> metas = new ConcurrentHashMap<>();
    /**
     * Request description per id, used by handleFinish to pick the output name, the contract type
     * and the header columns.
     */
    private static final ConcurrentHashMap<Long, DataRequest> reqs = new ConcurrentHashMap<>();

    public static void putRequestInfo(long id, DataRequest req) {
        reqs.put(id, req);
    }

    /**
     * indexLen and dataLen are the expected byte totals from the header packet, and the two counts
     * are the bytes written so far; bos is opened for the index, closed when the index is
     * complete, then reopened for the data.
     */
    private static class FileMeta {
        private long indexLen, dataLen;
        private long indexCount, dataCount;
        private List<DataType> fmt;
        private File index;
        private File data;
        private BufferedOutputStream bos;
        private boolean finishedIndex;
        private boolean finishedData;
    }

    /**
     * An unknown id returns quietly; any open stream is closed before the temp files are deleted.
     */
    public static void nuke(long id) throws IOException {
        FileMeta fm = metas.remove(id);
        reqs.remove(id);

        if (fm == null) {
            return;
        }
        if (fm.bos != null) {
            fm.bos.close();
        }
        if (fm.index != null) {
            fm.index.delete();
        }
        if (fm.data != null) {
            fm.data.delete();
        }
    }

    public static void handleIncomingData(Packet p) throws IOException {
        // Header layout: an int n, then n ints of DataType codes, then the index length and the
        // data length as longs; for n = 3 that is 4 + 12 + 16 = 32 bytes.
        if (!metas.containsKey(p.id())) {
            // first packet of a request carries the format and the index/data lengths
            FileMeta fm = new FileMeta();
            ByteBuffer buff = ByteBuffer.wrap(p.data());
            int fmtLen = buff.getInt();
            fm.fmt = new ArrayList<>(fmtLen);
            for (int i = 0; i < fmtLen; i++) {
                fm.fmt.add(DataType.from(buff.getInt()));
            }
            fm.indexLen = buff.getLong();
            fm.dataLen = buff.getLong();
            metas.put(p.id(), fm);
        } else {
            FileMeta fm = metas.get(p.id());
            // The switch to the data file depends on indexCount hitting indexLen exactly, so
            // packet boundaries must line up with the end of the index.
            if (!fm.finishedIndex) {
                if (fm.index == null) {
                    fm.index = new File(new File(Config.workingDir(), "temp"), p.id() + ".index.tmp");
                    fm.index.getParentFile().mkdirs();
                    // A leftover temp file from an earlier transfer with the same id is removed
                    // first.
                    if (fm.index.exists()) {
                        fm.index.delete();
                    }
                    fm.bos = new BufferedOutputStream(new FileOutputStream(fm.index));
                }
                fm.bos.write(p.data());

                fm.indexCount += p.data().length;

                if (fm.indexCount == fm.indexLen) {
                    fm.bos.close();
                    fm.finishedIndex = true;
                }
            } else {
                if (fm.data == null) {
                    fm.data = new File(new File(Config.workingDir(), "temp"), p.id() + ".data.tmp");
                    fm.data.getParentFile().mkdirs();
                    if (fm.data.exists()) {
                        fm.data.delete();
                    }
                    fm.bos = new BufferedOutputStream(new FileOutputStream(fm.data));
                }
                fm.bos.write(p.data());

                fm.dataCount += p.data().length;

                if (fm.dataCount == fm.dataLen) {
                    fm.bos.close();
                    fm.finishedData = true;
                }
            }
        }
    }

    /**
     * Output goes to FILE_DIR, or to workingDir/downloads when FILE_DIR is DEFAULT; the name is
     * secType-type-startDate.csv, so a request with the same three values overwrites the earlier
     * file.
     */
    public static String handleFinish(Packet p) throws Exception {
        FileMeta fm = metas.get(p.id());
        DataRequest req = reqs.get(p.id());
        File dir = Config.getStr("FILE_DIR").equals("DEFAULT") ? new File(Config.workingDir(), "downloads") : new File(Config.getStr("FILE_DIR"));
        dir.mkdirs();
        File output = new File(dir, req.getSecType() + "-" + req.getType() + "-" + req.getInt(ReqArg.START_DATE) + ".csv");
        try (PrintWriter pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(output)));
             RandomAccessFile rf = new RandomAccessFile(fm.data, "r")) {
            ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(fm.index.toPath()));
            // Each serialized entry is copied through these 1024-byte buffers, so an entry length
            // h above 1024 fails.
            byte[] buff = new byte[1024];
            ByteBuffer entryBuff = ByteBuffer.allocate(1024);
            // Used only as a factory through newEntry, so each record gets a fresh entry of the
            // right kind.
            Entry dummy = req.getSecType() == SecType.OPTION ? new OptionEntry() : new StockEntry();
            // the price type column is not written to the csv
            List<DataType> headerFormat = new ArrayList<>(fm.fmt);
            // Assumes the price type is the second to last field, the same index passed to toCSV.
            headerFormat.remove(fm.fmt.size() - 2);
            // A list that prints as [X, Y] becomes x,y, which gives the data column names after
            // the contract columns.
            String fmtStr = headerFormat.toString().replace("[", "").replace("]", "").replace(" ", "").toLowerCase();
            if (req.getSecType() == SecType.OPTION) {
                pw.println("root,expiration,strike,right," + fmtStr);
            } else {
                pw.println("root," + fmtStr);
            }
            while (in.hasRemaining()) {
                short h = in.getShort();
                in.get(buff, 0, h);
                Entry entry = dummy.newEntry();
                // Cleared before each put so the entry always starts at position 0, and flip
                // limits reading to the h bytes just copied.
                entryBuff.clear();
                entry.fromBytes(entryBuff.put(buff, 0, h).flip());
                // Consumes the location that follows the entry, which leaves the buffer at the
                // next record.
                Location l = Location.to(in);
                Contract con = req.getSecType() == SecType.OPTION ? new Contract(false).read((OptionEntry) entry) : new Contract(false).read((StockEntry) entry);
                // The region is sized from the location and cast to int, so one region must fit an
                // int.
                byte[] temp = new byte[(int) l.size()];
                rf.getChannel().position(l.start());
                rf.read(temp);
                FITReader fr = new FITReader();
                fr.open(temp);
                // Same index as the one removed from the header, so the rows line up with the
                // columns.
                toCSV(fm.fmt, fr, fm.fmt.size() - 2, pw, con);
            }
        }
        return output.toString();
    }

    /**
     * For each tick, writes the contract columns, then every field except the price type. Price
     * fields are scaled with that tick's own price type and given 4 decimals, and other fields are
     * written as raw ints. With pTypeIndex 2 and a 4-field tick, fields 0, 1 and 3 are written.
     */
    private static void toCSV(List<DataType> format, FITReader fr, int pTypeIndex, PrintWriter pw, Contract con) throws Exception {
        StringBuilder sb = new StringBuilder();
        // readTick advances the reader, and peek returns that same current tick.
        while (fr.readTick() != null) {
            int[] tick = fr.peek().data();
            sb.setLength(0);
            if (con.sec == SecType.OPTION) {
                sb.append(con.root).append(',').append(con.exp).append(',')
                        .append(con.strike).append(',').append(con.isCall ? "C" : "P").append(',');
            } else {
                sb.append(con.root).append(',');
            }
            for (int i = 0; i < tick.length; i++) {
                if (i != pTypeIndex) {
                    if (format.get(i).isPrice()) {
                        PriceCalc.fmtPrice(sb, PriceCalc.getPriceDouble(tick[i], tick[pTypeIndex]), 4);
                    } else {
                        sb.append(tick[i]);
                    }
                    sb.append(',');
                }
            }
            // Drops the trailing comma left after the last written field.
            sb.setLength(sb.length() - 1);
            pw.println(sb);
        }
    }

}
