/*
 * Tracks file ids 1 to 256 for files named DM- plus the id in upper-case hex, using two 256-bit
 * maps of eight ints each. scanFiles rebuilds the in-use map from the files present and clears the
 * owned map; markOwned sets owned bits, and releaseOrphans deletes files that are in use but not
 * owned. allocateId and allocateName hand out the lowest free id, and releaseByName frees one. All
 * state is static and shared by every caller.
 */
package app.dmm;

import app.logging.DebugLog;
import app.events.NumberConverter;
import app.telephony.StringArrayHolder;
import com.lanrerex.integration.file.CM_File;
import device.ValueHolder;

public class FileIdPool {
    public static boolean idsReleased = false;                          // whether ids were released since the last scan
    protected static int[] inUseIds = {0, 0, 0, 0, 0, 0, 0, 0};        // in-use ids, one bit per id
    protected static int[] ownedIds = {0, 0, 0, 0, 0, 0, 0, 0};        // owned ids, one bit per id
    protected static final int PREFIX_LENGTH = "DM-".length();          // prefix length
    protected static final int NAME_LENGTH = "DM-".length() + 4 + 1;    // name part length

    /**
     * Each managed name must map back to itself: the id parsed from it is turned into a name again
     * and compared ignoring case, and a file that fails this round trip is deleted rather than
     * marked.
     */
    public static void scanFiles() {
        StringArrayHolder list;
        String name;

        idsReleased = false;
        for (int i = 0; i < 8; ++i)
            inUseIds[i] = ownedIds[i] = 0;
        for (list = CM_File.getInstance().listFiles();
              (name = CM_File.getInstance().nextEntry(list)) != null;) {
            if (isManagedName(name)) {
                DebugLog.logInfo(26, "File name =" + name);
                short id;
                if ((id = nameToId(name)) == 0)
                    DebugLog.logWarn(26, "FileId is " + id);
                if (idToName(id).compareToIgnoreCase(name) == 0) {
                    markInUse(id);
                } else {
                    DebugLog.logError(26, "CM+DMF del anomaly %s", name);
                    if (CM_File.getInstance().delete(name) != 0)
                        DebugLog.assertCondition(false);
                }
            }
        }
        CM_File.getInstance().resetList(list);
    }

    /**
     * Id n uses bit (n-1)&31 of word (n-1)>>5, so id 33 is bit 0 of word 1; every bitmap method
     * here uses the same mapping. Marking an id already in use trips the assertion.
     */
    protected static void markInUse(short fileId) {
        DebugLog.assertCondition(fileId != 0 && fileId <= 256);
        DebugLog.assertCondition((inUseIds[(fileId + -1) >> 5] & (1 << ((fileId + -1) & 31))) == 0);
        inUseIds[(fileId + -1) >> 5] = (inUseIds[(fileId + -1) >> 5] | (1 << ((fileId + -1) & 31)));
    }

    /**
     * Skips full words (all bits set, -1), then takes the lowest clear bit: a word of 0b0111 gives
     * bit 3, which is id 4. Returns 0 when all 256 ids are used.
     */
    public static short allocateId() {
        int word = 0;
        while (word < 8 && inUseIds[word] == -1) {
            ++word;
        }
        if (word == 8) {
            return 0;
        }
        // lowest clear bit of the first word that is not full
        long bits = inUseIds[word] & 0xffffffffL;
        int bit = 0;
        while ((bits & 1L) > 0L) {
            bits >>= 1;
            bit++;
        }
        DebugLog.assertCondition(bit < 32);
        inUseIds[word] = inUseIds[word] | (1 << bit);
        return ((short) (word * 32 + bit + 1));
    }

    public static short allocateName(final ValueHolder<String> resultName) {
        final short allocate = allocateId();
        resultName.value = idToName(allocate);
        return allocate;
    }

    /**
     * For a word with in-use 0b1011 and owned 0b0001, the orphans are bits 1 and 3, so ids 2 and 4
     * are deleted; the in-use word is reset to the owned word, and a bit is set again only when
     * its delete fails.
     */
    public static void releaseOrphans() {
        for (int index = 0; index < 8; ++index) {
            if (inUseIds[index] == ownedIds[index])
                continue;
            // ids that are in use but not owned
            long orphans = inUseIds[index] & ~ownedIds[index] & 0xffffffffL;
            DebugLog.assertCondition(orphans != 0L);
            inUseIds[index] = ownedIds[index];

            for (int bit = 0; bit < 32; ++bit) {
                if ((orphans & 1L) != 0L) {
                    String name = idToName((short) (index * 32 + bit + 1));
                    DebugLog.logError(26, "CM+DMF del orphan %s", name);
                    if (CM_File.getInstance().delete(name) != 0) {
                        DebugLog.assertCondition(false);
                        inUseIds[index] = inUseIds[index] | (1 << bit);
                    }
                }
                orphans = orphans >> 1;
            }
        }
    }

    /**
     * Accepts only ids from 1 to 256 that are marked in use, logging the reason for a rejection.
     */
    public static boolean isPresent(short fileId) {
        if ((fileId == 0) || (fileId > 0x100)) {
            DebugLog.logError(26,"CM+DMF il file id %d", fileId);
            return false;
        }
        if (((1 << (fileId + -1 & 0x1f)) & inUseIds[(fileId + -1 >> 5) - ((fileId + -1 >> 31) << 5)]) == 0) {
            DebugLog.logError(26,"CM+DMF %s%d not found", "DM-", fileId);
            return false;
        }
        return true;
    }

    /**
     * Id 33 becomes DM-21.
     */
    public static String idToName(short fileId) {
        DebugLog.assertCondition(fileId <= 0x100);
        if (fileId == 0) {
            return "";
        }
        else {
            String idString = Integer.toHexString(fileId).toUpperCase();
            return ("DM-").concat(idString);
        }

    }

    /**
     * Drops the three-character prefix without checking it; ids outside 1 to 256 return 0.
     */
    public static short nameToId(String name) {
        String hexPart = name.substring(3);     // remove "DM-" beforehand
        Object[] paramArray = new Object[1];
        paramArray[0] = hexPart;
        DebugLog.logInfo(26, "Hex part of DM file name is: %s", paramArray);

        int fileId = NumberConverter.parseInt(hexPart, true);

        if (fileId == 0 || fileId > 0x100) {
            return 0;
        }
        return (short)fileId;

    }

    /**
     * Case-sensitive check for the DM- prefix.
     */
    protected static boolean isManagedName(final String fileName) {
        DebugLog.assertCondition(fileName != null);

        if (fileName.length() < PREFIX_LENGTH)
            return false;
        else if (fileName.substring(0, PREFIX_LENGTH).compareTo(("DM-").substring(0, PREFIX_LENGTH)) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Reports whether the owned bit is set; a set bit is logged at error level.
     */
    public static boolean isOwned(short fileId) {
        DebugLog.assertCondition(fileId != 0 && fileId <= 256);
        if (((1 << ((fileId + -1) & 31)) & ownedIds[(fileId + -1) >> 5]) != 0) {
            DebugLog.logError(26, "CM+DMF %s%d owned", "DM-", fileId);
            return true;
        }
        return false;
    }

    public static void markOwned(short fileId) {
        DebugLog.assertCondition(fileId != 0 && fileId <= 256);
        DebugLog.assertCondition((ownedIds[(fileId + -1) >> 5] & (1 << ((fileId + -1) & 31))) == 0);
        ownedIds[(fileId + -1) >> 5] = (ownedIds[(fileId + -1) >> 5] | (1 << ((fileId + -1) & 31)));
    }

    protected static void markFree(short fileId) {
        DebugLog.assertCondition(fileId != 0 && fileId <= 256);
        DebugLog.assertCondition((inUseIds[(fileId + -1) >> 5] & (1 << ((fileId + -1) & 31))) != 0);
        inUseIds[(fileId + -1) >> 5] = (inUseIds[(fileId + -1) >> 5] & (~(1 << ((fileId + -1) & 31))));
    }

    /**
     * Names without the prefix are ignored; otherwise the id's in-use bit is cleared and
     * idsReleased stays set until the next scanFiles.
     */
    public static void releaseByName(String name) {
        if (!isManagedName(name))
            return;
        markFree(nameToId(name));
        idsReleased = true;
    }
}
