// Stand-in for the JSR-135 type javax.microedition.media.control.RecordControl, which MicroEmulator
// 2.0.4 lacks: only the members that are called.
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void commit() throws IOException;
}
