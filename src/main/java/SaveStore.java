/*
 * Keeps one save record in a MIDP record store named by recordName. To save, callers write into
 * output, which fills buffer, and then call save, which stores the bytes as record 1 and closes
 * both streams. To read, load opens the store and exposes the first record it enumerates through
 * input. Neither method throws: save swallows failures and load returns false.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore
{
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public DataOutputStream output = new DataOutputStream(this.buffer);
    public DataInputStream input = null;
    String recordName;

    public SaveStore(String recordName) {
        this.recordName = recordName;
    }

    public final void save()
    {
	    try
	    {
            byte[] data = this.buffer.toByteArray();
            // Opening without create throws if the store is missing, and setRecord throws if
            // record 1 is missing. Both cases land in the fallback, which creates the store if
            // needed and appends the bytes as a new record.
            RecordStore recordStore = RecordStore.openRecordStore(this.recordName, false);
            recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            // store or record missing: create it and add the record
            try
            {
                byte[] data = this.buffer.toByteArray();
                RecordStore recordStore = RecordStore.openRecordStore(this.recordName, true);
                recordStore.addRecord(data, 0, data.length);
                recordStore.closeRecordStore();
            } catch (Exception addException)
            {
            }
        } finally {
            try {
                this.output.close();
                this.buffer.close();
            } catch (Exception closeException) {
            }
        }
    }

    public final boolean load()
    {
        this.input = null;
        RecordStore recordStore = null;

        try
        {
            recordStore = RecordStore.openRecordStore(this.recordName, false);
            // A null filter and comparator enumerate every record. nextRecord throws when there is
            // none, and the catch turns that into a false return.
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
            byte[] data = records.nextRecord();
            records.destroy();
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            this.input = new DataInputStream(stream);
            return true;
        } catch (Exception e) {
        } finally {
            try {
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (Exception closeException) {
            }
        }
        return false;
    }
}
