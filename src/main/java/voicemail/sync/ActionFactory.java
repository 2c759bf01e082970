/*
 * Builds VoicemailRemote.Action values and groups them by type. Each public factory wraps a
 * voicemail or greeting with a fixed ActionType in a private SingleAction, createList maps a whole
 * list with one type, and the two group methods turn a mixed action list back into per-type lists
 * of voicemails or greetings. Greeting actions reuse INSERT and DELETE, so the type alone does not
 * tell a greeting action from a voicemail one; a non-null getGreeting does.
 */
package voicemail.sync;

import com.dallenia.common.voicemail.data.Voicemail;
import greeting.VoicemailInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionFactory {

    public static VoicemailRemote.Action fetchContent(Voicemail voicemail) {
        return create(voicemail, VoicemailRemote.ActionType.FETCH_VOICEMAIL_CONTENT);
    }

    public static VoicemailRemote.Action delete(Voicemail voicemail) {
        return create(voicemail, VoicemailRemote.ActionType.DELETE);
    }

    public static VoicemailRemote.Action block(Voicemail voicemail) {
        return create(voicemail, VoicemailRemote.ActionType.BLOCK);
    }

    public static VoicemailRemote.Action markAsRead(Voicemail voicemail) {
        return create(voicemail, VoicemailRemote.ActionType.MARK_AS_READ);
    }

    public static VoicemailRemote.Action skip(Voicemail voicemail) {
        return create(voicemail, VoicemailRemote.ActionType.SKIPPED);
    }

    public static VoicemailRemote.Action insert(Voicemail voicemail) {
        return create(voicemail, VoicemailRemote.ActionType.INSERT);
    }

    public static VoicemailRemote.Action moveToSaved(Voicemail voicemail) {
        return create(voicemail, VoicemailRemote.ActionType.MOVE_TO_SAVED);
    }

    public static VoicemailRemote.Action fetchGreeting(VoicemailInfo greeting) {
        return createForGreeting(greeting, VoicemailRemote.ActionType.FETCH_GREETING_CONTENT);
    }

    public static VoicemailRemote.Action insertGreeting(VoicemailInfo greeting) {
        return createForGreeting(greeting, VoicemailRemote.ActionType.INSERT);
    }

    public static VoicemailRemote.Action deleteGreeting(VoicemailInfo greeting) {
        return createForGreeting(greeting, VoicemailRemote.ActionType.DELETE);
    }

    public static VoicemailRemote.Action deleteGreetingFile(VoicemailInfo greeting) {
        return createForGreeting(greeting, VoicemailRemote.ActionType.DELETE_GREETING_FILE);
    }

    /**
     * Voicemail-only actions leave the greeting null, which is how they differ from greeting
     * actions of the same type.
     */
    public static VoicemailRemote.Action create(Voicemail voicemail, VoicemailRemote.ActionType type) {
        return new SingleAction(voicemail, type);
    }

    private static VoicemailRemote.Action createForGreeting(VoicemailInfo greeting, VoicemailRemote.ActionType type) {
        return new SingleAction(greeting, type);
    }

    /**
     * Builds one action per element in input order; an empty list yields an empty, mutable
     * ArrayList.
     */
    public static List<VoicemailRemote.Action> createList(List<Voicemail> list, VoicemailRemote.ActionType type) {
        List<VoicemailRemote.Action> actions = new ArrayList<>();
        for (Voicemail voicemail : list) {
            actions.add(create(voicemail, type));
        }
        return actions;
    }

    /**
     * Keys exist only for types present in actions, so get on an absent type returns null rather
     * than an empty list. Within a group, voicemails keep the order of actions and duplicates are
     * kept. Example: [DELETE a, MARK_AS_READ b, DELETE c] gives {DELETE=[a, c], MARK_AS_READ=[b]}.
     */
    public static Map<VoicemailRemote.ActionType, List<Voicemail>> groupVoicemailsByType(List<VoicemailRemote.Action> actions) {
        Map<VoicemailRemote.ActionType, List<Voicemail>> grouped = new HashMap<>();
        for (VoicemailRemote.Action action : actions) {
            if (!grouped.containsKey(action.getType())) {
                grouped.put(action.getType(), new ArrayList<>());
            }
            grouped.get(action.getType()).add(action.getVoicemail());
        }
        return grouped;
    }

    /**
     * Same grouping by type, but it collects getGreeting, so each action built from a voicemail
     * adds a null entry to its list.
     */
    public static Map<VoicemailRemote.ActionType, List<VoicemailInfo>> groupGreetingsByType(List<VoicemailRemote.Action> actions) {
        Map<VoicemailRemote.ActionType, List<VoicemailInfo>> grouped = new HashMap<>();
        for (VoicemailRemote.Action action : actions) {
            if (!grouped.containsKey(action.getType())) {
                grouped.put(action.getType(), new ArrayList<>());
            }
            grouped.get(action.getType()).add(action.getGreeting());
        }
        return grouped;
    }

    /**
     * All three fields are set only in the constructors; greeting is assigned only by the greeting
     * constructor.
     */
    private static class SingleAction implements VoicemailRemote.Action {
        private final Voicemail voicemail;
        private final VoicemailRemote.ActionType type;
        private VoicemailInfo greeting;

        public SingleAction(Voicemail voicemail, VoicemailRemote.ActionType type) {
            this.voicemail = voicemail;
            this.type = type;
        }

        public SingleAction(VoicemailInfo greeting, VoicemailRemote.ActionType type) {
            this.greeting = greeting;
            // Copying the greeting's voicemail lets voicemail-based consumers such as
            // groupVoicemailsByType handle greeting actions too; a null greeting throws
            // NullPointerException here.
            this.voicemail = greeting.getVoicemail();
            this.type = type;
        }

        @Override
        public VoicemailRemote.ActionType getType() {
            return type;
        }

        @Override
        public Voicemail getVoicemail() {
            return voicemail;
        }

        @Override
        public VoicemailInfo getGreeting() {
            return greeting;
        }

        @Override
        public String toString() {
            return "RealAction [op=" + type + ", msg=" + voicemail + ", greeting=" + greeting + "]";
        }
    }
}
