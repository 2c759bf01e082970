/*
 * Creates GroupAction instances that collect voicemails under one ActionType. The private
 * GroupActionImpl holds a growable list, which addVoicemail fills and getVoicemails reads back as
 * an array.
 */
package voicemail.sync;

import com.dallenia.common.voicemail.data.Voicemail;
import greeting.VoicemailInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupActionFactory {

    public static VoicemailRemote.GroupAction create(VoicemailRemote.ActionType type) {
        return new GroupActionImpl(type);
    }

    private static class GroupActionImpl implements VoicemailRemote.GroupAction {
        private List<Voicemail> voicemails = new ArrayList<>();
        private List<VoicemailInfo> greetings = new ArrayList<>();
        private final VoicemailRemote.ActionType type;

        public GroupActionImpl(VoicemailRemote.ActionType type) {
            this.type = type;
        }

        @Override
        public VoicemailRemote.ActionType getType() {
            return type;
        }

        @Override
        public void addVoicemail(Voicemail voicemail) {
            // Null voicemails are dropped silently, so getVoicemails never contains null and its
            // length may be less than the number of add calls.
            if (voicemail != null)
                voicemails.add(voicemail);
        }

        @Override
        public Voicemail[] getVoicemails() {
            // Returns a new array on each call, so changing it does not alter the collected list.
            return voicemails.toArray(new Voicemail[]{});
        }

        @Override
        public String toString() {
            return "RealGroupAction [op=" + type + ", voicemails=" + voicemails + ", greetings=" + greetings + "]";
        }
    }
}
