// Stand-in for the outside Seos access library's commands, written from its callers.
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The commands a session executes: each an APDU and the reading of its answer's data. */
public final class Commands {

    /** The reading of an answer's data; IOException when it is malformed. */
    public interface Reader {
        Object read(byte[] data) throws IOException;
    }

    public static final class Command {
        private final ApduCommand apdu;
        private final Reader reader;

        Command(ApduCommand apdu, Reader reader) {
            this.apdu = apdu;
            this.reader = reader;
        }

        public ApduCommand apdu() {
            return apdu;
        }

        /** The object that a successful answer's data holds. */
        public Object read(byte[] data) throws IOException {
            return reader.read(data);
        }
    }

    private Commands() {
    }

    /** LIST ADF: a map from each ADF's OID to its metadata (empty when the applet holds none). */
    public static Command listAdf(boolean withMetadata, boolean onlyChanged) {
        return new Command(SeosApduFactory.listAdfCommand(withMetadata, onlyChanged), Commands::readAdfs);
    }

    /** GET DATA of an object of the selected ADF: its value, or null when the answer is empty. */
    public static Command getSeosObject(SeosObjects object) {
        byte[] tagList = {SeosConstants.TAG_TAG_LIST, 1, object.tag};
        return new Command(SeosApduFactory.getDataCommand(tagList), data -> {
            SeosObject answer = new SeosInputStream(data).readObject();
            if (answer == null) {
                return null;
            }
            if ((byte) answer.seosTag().tag() != object.tag) {
                throw new IOException("Answer holds another object");
            }
            return object.reader.apply(answer.seosData());
        });
    }

    private static Map<Oid, Metadata> readAdfs(byte[] data) throws IOException {
        Map<Oid, Metadata> adfs = new LinkedHashMap<>();
        SeosInputStream templates = new SeosInputStream(data);
        for (SeosObject template = templates.readObject(); template != null; template = templates.readObject()) {
            SeosInputStream objects = new SeosInputStream(template.seosData());
            SeosObject oid = objects.readObject();
            if (template.seosTag().tag() != SeosConstants.TAG_ADF || !(oid instanceof Oid)) {
                throw new IOException("Not an ADF template");
            }
            List<SeosObject> metadata = new ArrayList<>();
            for (SeosObject object = objects.readObject(); object != null; object = objects.readObject()) {
                metadata.add(object);
            }
            adfs.put((Oid) oid, new Metadata(metadata));
        }
        return adfs;
    }
}
