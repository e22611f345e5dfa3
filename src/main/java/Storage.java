/*
 * Reads and writes whole records of an RMS record store. The store is opened and closed on every
 * call, so no handle stays open. Errors in load return null; errors in save are printed and
 * dropped.
 */
import javax.microedition.rms.RecordStore;

/**
 * 存档：记录库 "BraveFable" 中的记录 1..6（1 声音设置，2 存档标志，3/4 存档，5 存档摘要，6 计费）。
 */
public final class Storage {
    private static final String STORE = "BraveFable";

    /** 记录不存在或为空时返回 null。 */
    public byte[] load(String store, int recId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            // An ID at or past getNextRecordID has never been added, so null is returned here
            // instead of letting getRecord throw.
            if (recId >= rs.getNextRecordID()) {
                return null;
            }
            byte[] data = rs.getRecord(recId);
            if (data == null || data.length == 0) {
                return null;
            }
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** 写入记录 recId，不存在的记录号先用空记录补齐。 */
    public void save(String store, int recId, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            // Pads with empty records until recId exists. With next ID 2 and recId 4, records 2, 3
            // and 4 are added, then record 4 is overwritten.
            while (rs.getNextRecordID() <= recId) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(recId, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    /** 清空记录（写入空记录：RMS 删除后记录号不能再用）。 */
    public void delete(int recId) {
        // Always targets the fixed store name; load then treats the empty record as missing.
        save(STORE, recId, new byte[0]);
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
