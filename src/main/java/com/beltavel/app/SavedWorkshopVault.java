/*
 * Keeps an encrypted vault of saved workshops in which each entry pairs a copy of the "workshop"
 * preferences with a copy of the "account-session" preferences, and switches the app's live
 * preference files between those entries. Most public operations start with read followed by
 * recoverTransition, which completes any switch or removal left half-applied. capture then folds
 * the live workshop into its entry before the vault is changed and written back. A switch writes a
 * "transition" record into the vault before it touches live preferences, so a crash between the
 * two steps is replayed by the next call. Background callers get per-entry SharedPreferences views
 * whose commits flow back into the vault through saveEntryPart.
 */
package com.beltavel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vault JSON layout: version, entries keyed by identity(), activeId, lastId and adding, plus the
 * optional transition and pendingRemoval records that exist only while an operation is unfinished.
 */
final class SavedWorkshopVault {

    /**
     * Version 1 vaults are still accepted by read and are rekeyed to this version by migrate.
     */
    private static final int VERSION = 2;
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes. write applies this cap to the encrypted vault text, and
     * readText applies it to any file it reads, including offline snapshots.
     */
    private static final int MAX_BYTES = 32 * 1024 * 1024;

    private final Context context;
    private final AccountSession.Codec codec;
    private final AtomicFile file;
    private final SharedPreferences liveWorkshop;
    private final SharedPreferences liveAccount;

    SavedWorkshopVault(Context context, AccountSession.Codec codec) {
        // Only the application context is kept, so a vault held by a long-lived owner does not pin
        // an Activity.
        this.context = context.getApplicationContext();
        this.codec = codec;
        // AtomicFile may leave a ".bak" copy of the previous contents beside the base file, so the
        // existence checks below look at both names.
        file = new AtomicFile(new File(context.getFilesDir(), "saved-workshops.enc"));
        // These two live preference files are what transitions overwrite and what capture copies
        // from.
        liveWorkshop = context.getSharedPreferences("workshop", Context.MODE_PRIVATE);
        liveAccount = context.getSharedPreferences("account-session", Context.MODE_PRIVATE);
    }

    /**
     * Every storage-level error is reported with the "STORAGE" code, so callers can tell it apart
     * from the UNAUTHORIZED and NOT_FOUND failures.
     */
    private static AccountSession.Failure failure(String message) {
        return new AccountSession.Failure(message, "STORAGE");
    }

    /**
     * Deep copy by serializing and reparsing. Later edits to the copy never reach the original
     * object, and edits to the original never reach the copy.
     */
    private static JSONObject copy(JSONObject value) throws Exception {
        return new JSONObject(value.toString());
    }

    /**
     * An empty activeId or lastId means "none" everywhere in this class. adding=false means no
     * add-workshop flow is in progress.
     */
    private JSONObject fresh() throws Exception {
        return new JSONObject()
                .put("version", VERSION)
                .put("entries", new JSONObject())
                .put("activeId", "")
                .put("lastId", "")
                .put("adding", false);
    }

    private JSONObject read() throws Exception {
        // A fresh vault is returned only when neither the file nor its backup exists. Any later
        // failure throws instead, so a vault that cannot be read is never silently replaced by an
        // empty one.
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) {
            return fresh();
        }
        try (InputStream input = file.openRead()) {
            JSONObject vault = new JSONObject(codec.decrypt(readText(input)));
            // Only versions 1 and 2 are accepted, and entries must be a JSON object. Anything else
            // is treated as a corrupt file.
            if ((vault.optInt("version") != 1 && vault.optInt("version") != VERSION)
                    || vault.optJSONObject("entries") == null) {
                throw new Exception("format");
            }
            return migrate(vault);
        } catch (Exception failure) {
            throw failure("No se pudieron abrir los talleres guardados. Los accesos y cambios locales se conservaron.");
        }
    }

    private void write(JSONObject vault) throws Exception {
        // The size cap is checked on the encrypted UTF-8 bytes, which is the form actually stored,
        // not on the plain JSON.
        byte[] encoded = codec.encrypt(vault.toString()).getBytes(StandardCharsets.UTF_8);
        if (encoded.length > MAX_BYTES) {
            throw failure("Los talleres guardados superan el espacio disponible.");
        }
        // output stays null if startWrite throws, and in that case there is no partial write to
        // roll back.
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(encoded);
            file.finishWrite(output);
        } catch (Exception failure) {
            // failWrite discards the partial new file, so the previous vault remains the one read
            // next time.
            if (output != null) file.failWrite(output);
            throw failure("No se pudieron guardar los accesos del taller. Intentá nuevamente.");
        }
    }

    /**
     * String sets are turned into JSONArray so that project can recognise them and restore them as
     * sets. Every other preference value is stored as the JSON value itself.
     */
    private static JSONObject snapshot(SharedPreferences source) throws Exception {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, ?> entry : source.getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Set) value = new JSONArray((Set<?>) value);
            object.put(entry.getKey(), value);
        }
        return object;
    }

    /**
     * Replaces the whole target file with the JSON object, since the editor starts with clear().
     * Keys absent from source disappear from the live preferences.
     */
    private static boolean project(SharedPreferences target, JSONObject source) throws Exception {
        SharedPreferences.Editor editor = target.edit().clear();
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = source.get(key);
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                // Every number is written with putLong, so a value such as 3.5 is stored as 3 and
                // must be read back with getLong.
                editor.putLong(key, ((Number) value).longValue());
            } else if (value instanceof JSONArray) {
                HashSet<String> values = new HashSet<>();
                JSONArray array = (JSONArray) value;
                for (int index = 0; index < array.length(); index++) {
                    values.add(array.getString(index));
                }
                editor.putStringSet(key, values);
            } else if (value != JSONObject.NULL) {
                editor.putString(key, String.valueOf(value));
            }
        }
        // commit is synchronous and returns false when the file could not be saved.
        // recoverTransition turns that false into a failure.
        return editor.commit();
    }

    /**
     * Entry key for a workshop. With accountMode, uid "u1" and workshopId "w9" it is
     * "account:u1:w9". Without accountMode it is "w9". With no workshopId but offlineScope "s" it
     * is "scope:s". With none of these it is "", meaning the workshop cannot be saved.
     */
    private static String identity(JSONObject workshop) {
        String id = workshop.optString("workshopId", "");
        String uid = workshop.optString("accountUid", "");
        if (!id.isEmpty()) {
            return workshop.optBoolean("accountMode") && !uid.isEmpty() ? "account:" + uid + ":" + id : id;
        }
        String scope = workshop.optString("offlineScope", "");
        return scope.isEmpty() ? "" : "scope:" + scope;
    }

    /**
     * Accepts exactly 64 lowercase hex characters. Callers check this before building any
     * "offline-" + scope file name.
     */
    private static boolean validScope(String scope) {
        return scope.matches("[a-f0-9]{64}");
    }

    /**
     * The stored "session" value is itself encrypted with the vault's codec. A missing session, a
     * decrypt or parse failure, or a missing user all give "", which this class treats as "not
     * signed in".
     */
    private String accountUid(JSONObject account) {
        try {
            JSONObject session = new JSONObject(codec.decrypt(account.getString("session")));
            return session.getJSONObject("user").optString("id", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Same decryption path as accountUid, but reads user.email. Any failure gives "".
     */
    private String accountEmail(JSONObject account) {
        try {
            JSONObject session = new JSONObject(codec.decrypt(account.getString("session")));
            return session.getJSONObject("user").optString("email", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Version 1 entries are rekeyed with identity(). An empty or already-taken new key keeps the
     * old key, and activeId and lastId follow their entry. Example: old key "w9" whose workshop is
     * in account mode for "u1" becomes "account:u1:w9".
     */
    private JSONObject migrate(JSONObject vault) throws Exception {
        if (vault.optInt("version") == VERSION) return vault;
        JSONObject oldEntries = vault.getJSONObject("entries");
        JSONObject entries = new JSONObject();
        for (Iterator<String> keys = oldEntries.keys(); keys.hasNext(); ) {
            String oldId = keys.next();
            JSONObject entry = oldEntries.getJSONObject(oldId);
            String newId = identity(entry.getJSONObject("workshop"));
            if (newId.isEmpty() || entries.has(newId)) newId = oldId;
            entries.put(newId, entry);
            if (oldId.equals(vault.optString("activeId"))) vault.put("activeId", newId);
            if (oldId.equals(vault.optString("lastId"))) vault.put("lastId", newId);
        }
        return vault.put("entries", entries).put("version", VERSION);
    }

    /**
     * Gives every account-mode entry of uid its own copy of the account, so the entries never
     * share one JSONObject. An email is copied into the workshop only when the account yields one.
     * The {reauthenticate:true} marker used by signOutAccount yields none, so the last known email
     * stays.
     */
    private void propagateAccount(JSONObject vault, JSONObject account, String uid) throws Exception {
        if (uid.isEmpty()) return;
        JSONObject entries = vault.getJSONObject("entries");
        for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
            JSONObject entry = entries.getJSONObject(keys.next());
            JSONObject workshop = entry.getJSONObject("workshop");
            if (workshop.optBoolean("accountMode") && uid.equals(workshop.optString("accountUid"))) {
                entry.put("account", copy(account));
                String email = accountEmail(account);
                if (!email.isEmpty()) workshop.put("accountEmail", email);
            }
        }
    }

    /**
     * Folds the live preferences into the vault. The live account is first pushed into all entries
     * of its user. Then the live workshop is saved under its identity unless it is empty, or it is
     * in account mode while the live account is missing or belongs to another user.
     */
    private JSONObject capture(JSONObject vault) throws Exception {
        JSONObject account = snapshot(liveAccount);
        String uid = accountUid(account);
        propagateAccount(vault, account, uid);
        JSONObject workshop = snapshot(liveWorkshop);
        String id = identity(workshop);
        if (id.isEmpty()) return vault;
        // Legacy (non-account) entries are stored with an empty account object.
        JSONObject entryAccount = new JSONObject();
        if (workshop.optBoolean("accountMode")) {
            // The live workshop belongs to a user who is not signed in now, so it is not saved. If
            // it was the active entry, the vault drops it and marks an add flow when some other
            // user is signed in.
            if (uid.isEmpty() || !workshop.optString("accountUid").equals(uid)) {
                if (id.equals(vault.optString("activeId"))) {
                    vault.put("activeId", "").put("adding", !uid.isEmpty());
                }
                return vault;
            }
            workshop.put("accountEmail", accountEmail(account));
            entryAccount = account;
        }
        JSONObject entries = vault.getJSONObject("entries");
        String scope = workshop.optString("offlineScope", "");
        // Keys are collected first and removed afterwards, so the entries object is not changed
        // while its key iterator is in use.
        ArrayList<String> stale = new ArrayList<>();
        for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject existing = entries.getJSONObject(key).getJSONObject("workshop");
            boolean sameAuth = existing.optBoolean("accountMode") == workshop.optBoolean("accountMode")
                    && existing.optString("accountUid", "")
                    .equals(workshop.optString("accountUid", ""));
            // An older entry with the same auth pairing and the same offline scope, but a
            // different key, is the same workshop saved under a previous identity. It is dropped
            // so one scope never has two entries.
            if (!key.equals(id) && sameAuth && !scope.isEmpty()
                    && scope.equals(existing.optString("offlineScope"))) {
                stale.add(key);
            }
        }
        for (String key : stale) {
            entries.remove(key);
        }
        entries.put(id, new JSONObject().put("workshop", workshop).put("account", entryAccount));
        // The captured workshop becomes both active and last, and any add flow ends.
        return vault.put("activeId", id).put("lastId", id).put("adding", false);
    }

    /**
     * Replays a recorded switch and/or removal. On any failure it throws with the records still in
     * the vault, so the next read-and-recover retries the whole step.
     */
    private JSONObject recoverTransition(JSONObject vault) throws Exception {
        JSONObject transition = vault.optJSONObject("transition");
        JSONObject removal = vault.optJSONObject("pendingRemoval");
        if (transition == null && removal == null) return vault;
        if (transition != null) {
            JSONObject entry = transition.getJSONObject("entry");
            String previousScope = transition.optString("previousScope", liveWorkshop.getString("offlineScope", ""));
            String targetScope = entry.getJSONObject("workshop").optString("offlineScope", "");
            // Transitions written by this class always carry previousScope. A record without one
            // is handled like a scope change.
            if (!transition.has("previousScope") || !previousScope.equals(targetScope)) {
                // Moving to another offline scope discards the draft snapshot.
                context.deleteFile("snapshot.enc");
                // The method goes on only after confirming the file is gone. Otherwise it throws,
                // so live preferences are never moved to another scope while the old draft
                // remains.
                if (new File(context.getFilesDir(), "snapshot.enc").exists()) {
                    throw failure("No se pudo completar el cambio de taller. Volvé a abrir la aplicación.");
                }
            }
            // The workshop is projected before the account. If either commit fails the record is
            // kept, and the next recovery rewrites both.
            if (!project(liveWorkshop, entry.getJSONObject("workshop"))
                    || !project(liveAccount, entry.getJSONObject("account"))) {
                throw failure("No se pudo completar el cambio de taller. Volvé a abrir la aplicación.");
            }
        }
        // The removal cleanup runs after the live preferences are in place. Both records are
        // cleared and saved only once every step has succeeded.
        if (removal != null) finishRemoval(vault, removal);
        vault.remove("transition");
        vault.remove("pendingRemoval");
        write(vault);
        return vault;
    }

    /**
     * keepAccount follows adding: starting an add keeps the signed-in account live, while a plain
     * clear empties the account preferences too.
     */
    private JSONObject transition(JSONObject vault, String targetId, boolean adding) throws Exception {
        return transition(vault, targetId, adding, adding);
    }
    /**
     * Makes targetId the live workshop, or clears the live workshop when targetId is empty. The
     * record, including the scope live before the switch, is written before any preference
     * changes, and recoverTransition then applies it. With an empty target, keepAccount decides
     * whether the live account is kept or cleared.
     */
    private JSONObject transition(JSONObject vault, String targetId, boolean adding, boolean keepAccount)
            throws Exception {
        // An empty target becomes an entry with an empty workshop, and with either a snapshot of
        // the live account or an empty account.
        JSONObject entry = targetId.isEmpty()
                ? new JSONObject().put("workshop", new JSONObject()).put("account",
                keepAccount ? snapshot(liveAccount) : new JSONObject())
                : vault.getJSONObject("entries").getJSONObject(targetId);
        vault.put("activeId", targetId).put("adding", adding);
        if (!targetId.isEmpty()) vault.put("lastId", targetId);
        // The record holds a deep copy, so changes made to the entry after this point do not alter
        // what recovery projects.
        vault.put("transition", new JSONObject()
                .put("previousScope", liveWorkshop.getString("offlineScope", ""))
                .put("entry", copy(entry)));
        // The record is saved before any preference changes. A crash after this line leaves enough
        // in the vault for the next recoverTransition to finish the switch.
        write(vault);
        return recoverTransition(vault);
    }

    /**
     * Brings the live preferences and the vault back into agreement after launch. It resumes an
     * add flow, saves a live workshop, or restores or clears the recorded active entry.
     */
    void startup() throws Exception {
        JSONObject vault = recoverTransition(read());
        if (vault.optBoolean("adding")) {
            // During an add, a live workshopId means a workshop was installed meanwhile. capture
            // ends the add only if that workshop could be saved for the current user.
            if (!liveWorkshop.getString("workshopId", "").isEmpty()) {
                vault = capture(vault);
                if (!vault.optBoolean("adding")) {
                    write(vault);
                    return;
                }
            }
            restoreSameAccount(vault);
            return;
        }
        // When a live workshop exists it is captured and written as is. No switch is made.
        if (!identity(snapshot(liveWorkshop)).isEmpty()) {
            write(capture(vault));
            return;
        }
        String activeId = vault.optString("activeId", "");
        if (!activeId.isEmpty() && vault.getJSONObject("entries").has(activeId)) {
            JSONObject account = snapshot(liveAccount);
            JSONObject workshop = vault.getJSONObject("entries").getJSONObject(activeId).getJSONObject("workshop");
            // An account-mode entry fits only when the live account is the same non-empty user. A
            // legacy entry fits only when no session is live.
            boolean same = workshop.optBoolean("accountMode")
                    ? !accountUid(account).isEmpty() && accountUid(account).equals(workshop.optString("accountUid"))
                    : !account.has("session");
            if (same) {
                propagateAccount(vault, account, accountUid(account));
                transition(vault, activeId, false);
            } else {
                // The live workshop is emptied but the live account kept, and adding is set when
                // someone is signed in, so the user is sent to pick or add a workshop.
                transition(vault, "", !accountUid(account).isEmpty(), true);
            }
        }
    }

    /**
     * Goes back to lastId when that entry still fits the live account, using the same fitness rule
     * as startup. Otherwise it clears the live workshop and keeps the account.
     */
    private void restoreSameAccount(JSONObject vault) throws Exception {
        JSONObject account = snapshot(liveAccount);
        String uid = accountUid(account);
        String lastId = vault.optString("lastId", "");
        propagateAccount(vault, account, uid);
        JSONObject entry = vault.getJSONObject("entries").optJSONObject(lastId);
        if (entry != null) {
            JSONObject workshop = entry.getJSONObject("workshop");
            boolean same = workshop.optBoolean("accountMode")
                    ? !uid.isEmpty() && uid.equals(workshop.optString("accountUid"))
                    : !account.has("session");
            if (same) {
                transition(vault, lastId, false);
                return;
            }
        }
        transition(vault, "", !uid.isEmpty(), true);
    }

    /**
     * Comparing the serialized text before and after means the vault is rewritten only when
     * propagateAccount actually changed an entry.
     */
    void syncAccountSession() throws Exception {
        JSONObject vault = recoverTransition(read());
        JSONObject account = snapshot(liveAccount);
        String before = vault.toString();
        propagateAccount(vault, account, accountUid(account));
        if (!vault.toString().equals(before)) write(vault);
    }

    /**
     * Returns "" for missing arguments, or when neither the saved entry nor the matching live
     * workshop has a valid scope. The saved entry wins over the live preferences.
     */
    String accountWorkshopScope(String uid, String workshopId) throws Exception {
        if (uid == null || uid.isEmpty() || workshopId == null || workshopId.isEmpty()) return "";
        JSONObject vault = recoverTransition(read());
        JSONObject saved = vault.getJSONObject("entries")
                .optJSONObject("account:" + uid + ":" + workshopId);
        String scope = saved == null ? "" : saved.getJSONObject("workshop").optString("offlineScope", "");
        if (validScope(scope)) return scope;
        if (liveWorkshop.getBoolean("accountMode", false)
                && uid.equals(liveWorkshop.getString("accountUid", ""))
                && workshopId.equals(liveWorkshop.getString("workshopId", ""))) {
            String current = liveWorkshop.getString("offlineScope", "");
            return validScope(current) ? current : "";
        }
        return "";
    }

    /**
     * Installs a login result as the active account-mode workshop. It refuses to do so unless the
     * live account is the same signed-in user, does not need reauthentication, and the login
     * carries a workshopId and a valid scope.
     */
    void installAccountWorkshop(JSONObject login) throws Exception {
        JSONObject account = snapshot(liveAccount);
        String uid = accountUid(account);
        String workshopId = login.optString("workshopId", "");
        String scope = login.optString("offlineScope", "");
        if (uid.isEmpty() || account.optBoolean("reauthenticate")
                || !login.optBoolean("accountMode")
                || !uid.equals(login.optString("accountUid"))
                || workshopId.isEmpty()
                || !validScope(scope)) {
            throw new AccountSession.Failure(
                    "Ingresá con tu cuenta antes de abrir este taller.", "UNAUTHORIZED");
        }
        JSONObject vault = recoverTransition(read());
        // The current live workshop is captured first, so switching away does not lose its latest
        // preferences.
        vault = capture(vault);
        JSONObject entries = vault.getJSONObject("entries");
        String id = identity(login);
        JSONObject existing = entries.optJSONObject(id);
        JSONObject preferences = existing == null
                ? new JSONObject() : copy(existing.getJSONObject("workshop"));
        String existingScope = preferences.optString("offlineScope", "");
        // An existing entry for this identity that has a different valid scope would orphan its
        // offline data, so the install is refused instead.
        if (validScope(existingScope) && !existingScope.equals(scope)) {
            throw failure("Este acceso ya tiene datos locales. Se conservaron para evitar perder cambios.");
        }
        // A scope already used by another entry, such as the same workshop under another account,
        // is not shared. The install is refused.
        for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals(id) && scope.equals(
                    entries.getJSONObject(key).getJSONObject("workshop").optString("offlineScope"))) {
                throw failure("Los cambios de otra cuenta se conservaron en un espacio separado. Volvé a abrir el taller.");
            }
        }
        // Login fields are layered over the saved preferences, so keys the login does not mention
        // keep their saved values.
        for (Iterator<String> keys = login.keys(); keys.hasNext(); ) {
            String key = keys.next();
            preferences.put(key, login.get(key));
        }
        // These three keys are never stored in an entry installed here, even when the login or the
        // earlier preferences contain them.
        preferences.remove("token");
        preferences.remove("pendingToken");
        preferences.remove("pendingRevision");
        preferences.put("accountEmail", accountEmail(account));
        entries.put(id, new JSONObject().put("workshop", preferences).put("account", copy(account)));
        propagateAccount(vault, account, uid);
        transition(vault, id, false);
    }

    /**
     * Marks every saved entry of uid as needing login, then clears the live workshop only if the
     * live account or the live workshop belongs to uid.
     */
    void signOutAccount(String uid) throws Exception {
        if (uid == null || uid.isEmpty()) return;
        JSONObject vault = recoverTransition(read());
        vault = capture(vault);
        // Every saved entry of this account now requires a new login.
        propagateAccount(vault, new JSONObject().put("reauthenticate", true), uid);
        String active = accountUid(snapshot(liveAccount));
        boolean wasActive = liveWorkshop.getBoolean("accountMode", false)
                && uid.equals(liveWorkshop.getString("accountUid", ""));
        if (uid.equals(active) || wasActive) {
            // keepAccount is true only when another user's account is live, so signing out uid
            // clears its live workshop without touching that other account.
            transition(vault, "", false, !uid.equals(active));
        } else {
            write(vault);
        }
    }

    /**
     * Captures and writes only when the captured vault differs from what was read.
     */
    void captureActive() throws Exception {
        JSONObject vault = recoverTransition(read());
        String before = vault.toString();
        JSONObject captured = capture(vault);
        if (!captured.toString().equals(before)) write(captured);
    }

    /**
     * Builds the picker list. The vault is read again after captureActive because that call may
     * have written a newer copy.
     */
    JSONObject list() throws Exception {
        captureActive();
        JSONObject vault = read();
        JSONObject entries = vault.getJSONObject("entries");
        JSONObject active = snapshot(liveAccount);
        String activeUid = accountUid(active);
        JSONArray result = new JSONArray();
        for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
            String id = keys.next();
            JSONObject item = entries.getJSONObject(id);
            JSONObject workshop = item.getJSONObject("workshop");
            JSONObject savedAccount = item.getJSONObject("account");
            boolean accountMode = workshop.optBoolean("accountMode");
            boolean requiresLogin;
            String email = "";
            if (accountMode) {
                String workshopUid = workshop.optString("accountUid");
                String savedUid = accountUid(savedAccount);
                // An account workshop needs login unless its saved account and the live account
                // both belong to its user and neither is marked reauthenticate.
                requiresLogin = !workshopUid.equals(savedUid) || savedUid.isEmpty()
                        || savedAccount.optBoolean("reauthenticate")
                        || !workshopUid.equals(activeUid)
                        || active.optBoolean("reauthenticate");
                email = accountEmail(savedAccount);
                if (email.isEmpty()) email = workshop.optString("accountEmail", "");
            } else {
                // A legacy workshop needs login only when it has no stored token.
                requiresLogin = workshop.optString("token", "").isEmpty();
            }
            result.put(new JSONObject()
                    .put("id", id)
                    .put("name", workshop.optString("name", "Mi taller"))
                    .put("logoDataUrl", workshop.optString("logo", ""))
                    .put("accountEmail", email)
                    .put("workshopId", workshop.optString("workshopId", ""))
                    .put("userId", workshop.optString("accountUid", ""))
                    .put("accountUid", workshop.optString("accountUid", ""))
                    .put("role", workshop.optString("role", ""))
                    .put("active", id.equals(vault.optString("activeId")))
                    .put("pendingCount", pendingCount(workshop.optString("offlineScope", "")))
                    .put("requiresLogin", requiresLogin)
                    .put("mode", accountMode ? "account" : "legacy"));
        }
        return new JSONObject()
                .put("workshops", result)
                .put("activeId", vault.optString("activeId", ""))
                .put("adding", vault.optBoolean("adding"));
    }

    /**
     * Switches to a saved entry only when the live account fits it. Account entries need their own
     * user signed in, and legacy entries need no session at all.
     */
    void select(String id) throws Exception {
        captureActive();
        JSONObject vault = read();
        if (id == null || !vault.getJSONObject("entries").has(id)) {
            throw new AccountSession.Failure("Ese taller no está guardado en este teléfono.", "NOT_FOUND");
        }
        JSONObject account = snapshot(liveAccount);
        JSONObject workshop = vault.getJSONObject("entries").getJSONObject(id).getJSONObject("workshop");
        if (workshop.optBoolean("accountMode")) {
            if (accountUid(account).isEmpty()
                    || account.optBoolean("reauthenticate")
                    || !accountUid(account).equals(workshop.optString("accountUid"))) {
                throw new AccountSession.Failure(
                        "Este acceso pertenece a otra cuenta. Ingresá con esa cuenta para abrirlo.",
                        "UNAUTHORIZED");
            }
        } else if (account.has("session")) {
            throw new AccountSession.Failure("Cerrá tu cuenta antes de abrir un acceso antiguo.",
                    "ACCOUNT_ACCESS");
        }
        transition(vault, id, false);
    }

    /**
     * The live workshop is captured first, then cleared with adding=true while the live account is
     * kept.
     */
    void beginAdd() throws Exception {
        captureActive();
        transition(read(), "", true);
    }

    /**
     * Leaves the add flow by returning to the last entry, or by clearing when that entry no longer
     * fits the live account.
     */
    void cancelAdd() throws Exception {
        JSONObject vault = recoverTransition(read());
        restoreSameAccount(vault);
    }

    /**
     * Drops the active entry with no pending-changes check and no file cleanup, then clears both
     * live files. An empty activeId makes the remove a no-op.
     */
    void forgetActive() throws Exception {
        JSONObject vault = recoverTransition(read());
        String activeId = vault.optString("activeId", "");
        JSONObject entries = vault.getJSONObject("entries");
        entries.remove(activeId);
        if (activeId.equals(vault.optString("lastId"))) vault.put("lastId", "");
        transition(vault, "", false);
    }

    /**
     * Removes a saved entry once its pending queue has been checked. Removing the active entry
     * also clears the live workshop, and the returned list carries removedActive and removedId.
     */
    JSONObject forget(String id, boolean allowPending) throws Exception {
        captureActive();
        JSONObject vault = read();
        JSONObject entries = vault.getJSONObject("entries");
        if (id == null || id.isEmpty() || !entries.has(id)) {
            throw new AccountSession.Failure("Ese taller no está guardado en este teléfono.", "NOT_FOUND");
        }
        JSONObject workshop = entries.getJSONObject(id).getJSONObject("workshop");
        String scope = workshop.optString("offlineScope", "");
        int pending = pendingCount(scope);
        // -1 means the offline file could not be read, so the entry is kept rather than risk
        // discarding changes that were never counted.
        if (pending < 0) {
            throw failure("No se pudo comprobar si este taller tiene cambios pendientes. "
                    + "Se conservó el acceso para evitar perder información.");
        }
        if (pending > 0 && !allowPending) {
            throw new AccountSession.Failure("Este taller tiene " + pending + " cambio"
                    + (pending == 1 ? "" : "s") + " sin sincronizar. Sincronizalos o confirmá "
                    + "expresamente que querés descartarlos de este teléfono.", "PENDING_CHANGES");
        }
        boolean active = id.equals(vault.optString("activeId", ""));
        entries.remove(id);
        if (id.equals(vault.optString("lastId", ""))) vault.put("lastId", "");
        // The cleanup details are saved in the vault before any file is deleted, so an interrupted
        // cleanup is finished by a later recoverTransition.
        vault.put("pendingRemoval", new JSONObject()
                .put("scope", scope)
                .put("workshopId", workshop.optString("workshopId", ""))
                .put("accountUid", workshop.optString("accountUid", "")));
        if (active) {
            // Removing an account workshop keeps the sign-in live. Removing a legacy one also
            // clears the account preferences.
            transition(vault, "", false, workshop.optBoolean("accountMode"));
        } else {
            // An inactive workshop leaves the live preferences untouched:
            // persist the removal, then clean up its local files.
            write(vault);
            // Persists the removal, then runs the cleanup at once through the same recovery path.
            recoverTransition(vault);
        }
        return list()
                .put("removedActive", active)
                .put("removedId", id);
    }

    /**
     * Deletes the offline data of a removed scope unless some remaining entry still uses that
     * scope. It then drops offline-scopes mappings that still point at the scope, for example keys
     * "w9" and "account:u1:w9".
     */
    private void finishRemoval(JSONObject vault, JSONObject pending) throws Exception {
        String scope = pending.optString("scope", "");
        if (!validScope(scope)) return;
        JSONObject entries = vault.getJSONObject("entries");
        for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
            if (scope.equals(entries.getJSONObject(keys.next()).getJSONObject("workshop")
                    .optString("offlineScope", ""))) {
                return;
            }
        }
        AtomicFile snapshot = new AtomicFile(new File(context.getFilesDir(),
                "offline-" + scope + ".enc"));
        snapshot.delete();
        // Deletion is checked under all three AtomicFile names. If any remains the method throws,
        // so the pendingRemoval record survives for a retry.
        if (snapshot.getBaseFile().exists()
                || new File(snapshot.getBaseFile().getPath() + ".bak").exists()
                || new File(snapshot.getBaseFile().getPath() + ".new").exists()) {
            throw failure("No se pudo completar la eliminación local. "
                    + "Volvé a abrir la aplicación para terminarla.");
        }
        String workshopId = pending.optString("workshopId", "");
        SharedPreferences scopes = context.getSharedPreferences("offline-scopes",
                Context.MODE_PRIVATE);
        String uid = pending.optString("accountUid", "");
        SharedPreferences.Editor editor = scopes.edit();
        boolean changed = false;
        for (String key : new String[] {
                workshopId,
                uid.isEmpty() ? "" : "account:" + uid + ":" + workshopId}) {
            // A mapping is removed only if it still names this exact scope, so a key already
            // remapped to a newer scope is left alone.
            if (!key.isEmpty() && scope.equals(scopes.getString(key, ""))) {
                editor.remove(key);
                changed = true;
            }
        }
        if (changed && !editor.commit()) {
            throw failure("No se pudo completar la eliminación local. "
                    + "Volvé a abrir la aplicación para terminarla.");
        }
    }

    /**
     * The pending count is the length of the "queue" array in the offline file. It is 0 for an
     * invalid scope or a missing file, and -1 for any read, decrypt or parse failure.
     */
    private int pendingCount(String scope) throws Exception {
        if (!validScope(scope)) return 0;
        AtomicFile snapshot = new AtomicFile(new File(context.getFilesDir(), "offline-" + scope + ".enc"));
        if (!snapshot.getBaseFile().exists() && !new File(snapshot.getBaseFile().getPath() + ".bak").exists()) return 0;
        try (InputStream input = snapshot.openRead()) {
            JSONObject decoded = new JSONObject(codec.decrypt(readText(input)));
            return decoded.getJSONArray("queue").length();
        } catch (Exception failure) {
            return -1;
        }
    }

    /**
     * Legacy entries are usable in the background only while no session is live. Account entries
     * need the live user and the entry's saved user to match the workshop's user, with neither
     * marked reauthenticate. A revoked member is always refused.
     */
    private boolean backgroundAllowed(JSONObject item, JSONObject active) throws Exception {
        JSONObject workshop = item.getJSONObject("workshop");
        JSONObject account = item.getJSONObject("account");
        if (workshop.optBoolean("memberAccessRevoked")) return false;
        if (!workshop.optBoolean("accountMode")) return !active.has("session");
        String uid = accountUid(active);
        return !uid.isEmpty() && !active.optBoolean("reauthenticate")
                && uid.equals(workshop.optString("accountUid"))
                && uid.equals(accountUid(account))
                && !account.optBoolean("reauthenticate");
    }

    /**
     * Each entry is deep-copied, so the returned views never alias objects inside the vault.
     */
    List<BackgroundEntry> backgroundEntries() throws Exception {
        JSONObject vault = recoverTransition(read());
        JSONObject active = snapshot(liveAccount);
        ArrayList<BackgroundEntry> result = new ArrayList<>();
        JSONObject entries = vault.getJSONObject("entries");
        for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
            String id = keys.next();
            JSONObject item = copy(entries.getJSONObject(id));
            if (!backgroundAllowed(item, active)) continue;
            result.add(new BackgroundEntry(id,
                    new EntryPreferences(id, "workshop", item.getJSONObject("workshop")),
                    new EntryPreferences(id, "account", item.getJSONObject("account"))));
        }
        return result;
    }

    /**
     * Returns null for an unknown id or one that fails backgroundAllowed, rather than throwing.
     */
    BackgroundEntry backgroundEntry(String id) throws Exception {
        JSONObject vault = recoverTransition(read());
        JSONObject item = vault.getJSONObject("entries").optJSONObject(id);
        if (item == null || !backgroundAllowed(item, snapshot(liveAccount))) return null;
        JSONObject duplicate = copy(item);
        return new BackgroundEntry(id,
                new EntryPreferences(id, "workshop", duplicate.getJSONObject("workshop")),
                new EntryPreferences(id, "account", duplicate.getJSONObject("account")));
    }

    /**
     * Commit path of EntryPreferences. It rereads the vault, applies the new values to one part of
     * one entry, and replays them into the live preferences when that entry is the live one.
     */
    private void saveEntryPart(String id, String part, JSONObject values) throws Exception {
        JSONObject vault = recoverTransition(read());
        JSONObject entry = vault.getJSONObject("entries").optJSONObject(id);
        if (entry == null) throw failure("El taller guardado ya no está disponible.");
        JSONObject workshop = entry.getJSONObject("workshop");
        String expectedUid = workshop.optString("accountUid", "");
        if ("account".equals(part) && workshop.optBoolean("accountMode")) {
            String assignedUid = accountUid(values);
            // Values with a session of another user are refused. Values with no session, such as a
            // cleared part, pass.
            if (values.has("session") && !expectedUid.equals(assignedUid)) {
                throw failure("La sesión pertenece a otra cuenta. Se conservaron los cambios pendientes.");
            }
            // The new account reaches every entry of the workshop's user, including this one.
            propagateAccount(vault, values, expectedUid);
            // When that user is signed in live, the live account file is rewritten through a
            // transition record that reprojects the current live workshop unchanged, and the later
            // steps are skipped.
            if (expectedUid.equals(accountUid(snapshot(liveAccount)))) {
                vault.put("transition", new JSONObject()
                        .put("previousScope", liveWorkshop.getString("offlineScope", ""))
                        .put("entry", new JSONObject()
                                .put("workshop", snapshot(liveWorkshop))
                                .put("account", copy(values))));
                write(vault);
                recoverTransition(vault);
                return;
            }
        } else {
            // A workshop part may not change the entry's mode, user, workshopId or offline scope,
            // since those values define the entry's identity and its offline file.
            if ("workshop".equals(part) && (workshop.optBoolean("accountMode") != values.optBoolean("accountMode")
                    || !workshop.optString("accountUid", "")
                    .equals(values.optString("accountUid", ""))
                    || !workshop.optString("workshopId", "")
                    .equals(values.optString("workshopId", ""))
                    || !workshop.optString("offlineScope", "")
                    .equals(values.optString("offlineScope", "")))) {
                throw failure("No se puede reasignar el acceso ni los cambios de este taller.");
            }
            entry.put(part, copy(values));
        }
        // The entry counts as live-compatible when it is a legacy entry and no session is live, or
        // when its user is the live user.
        boolean active = !workshop.optBoolean("accountMode")
                ? !liveAccount.contains("session")
                : expectedUid.equals(accountUid(snapshot(liveAccount)));
        // Only the active, compatible entry is replayed into the live preferences. Any other entry
        // is just saved in the vault.
        if (id.equals(vault.optString("activeId")) && active) {
            vault.put("transition", new JSONObject()
                    .put("previousScope", liveWorkshop.getString("offlineScope", ""))
                    .put("entry", copy(entry)));
            write(vault);
            recoverTransition(vault);
        } else {
            write(vault);
        }
    }

    /**
     * The running total is checked before each chunk is kept, so an oversized file fails after at
     * most one extra 8 KiB read and is never fully buffered.
     */
    private static String readText(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8 * 1024];
        int total = 0;
        for (int read; (read = input.read(chunk)) != -1; ) {
            total += read;
            if (total > MAX_BYTES) throw new Exception("too large");
            output.write(chunk, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    static final class BackgroundEntry {
        final String id;
        final SharedPreferences workshop;
        final SharedPreferences account;
        BackgroundEntry(String id, SharedPreferences workshop, SharedPreferences account) {
            this.id = id;
            this.workshop = workshop;
            this.account = account;
        }
    }

    /**
     * SharedPreferences view over one JSON part of a saved entry. Reads come from the in-memory
     * values. Edits are sent to saveEntryPart, and values is replaced only after that call
     * succeeds.
     */
    private final class EntryPreferences implements SharedPreferences {
        private final String id;
        private final String part;
        private JSONObject values;
        EntryPreferences(String id, String part, JSONObject values) {
            this.id = id;
            this.part = part;
            this.values = values;
        }

        /**
         * Values are returned as JSON types, so a string set appears here as a JSONArray rather
         * than a Set.
         */
        @Override public Map<String, ?> getAll() {
            HashMap<String, Object> result = new HashMap<>();
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.put(key, values.opt(key));
            }
            return Collections.unmodifiableMap(result);
        }
        @Override public String getString(String key, String fallback) {
            return values.has(key) ? values.optString(key, fallback) : fallback;
        }
        /**
         * A new set is built on every call, so changing it does not affect the stored values.
         */
        @Override public Set<String> getStringSet(String key, Set<String> fallback) {
            JSONArray array = values.optJSONArray(key);
            if (array == null) return fallback;
            HashSet<String> result = new HashSet<>();
            for (int index = 0; index < array.length(); index++) {
                result.add(array.optString(index));
            }
            return result;
        }
        /**
         * Numeric getters go through org.json opt methods, which coerce compatible values and fall
         * back when a key is missing or cannot be converted.
         */
        @Override public int getInt(String key, int fallback) {
            return values.optInt(key, fallback);
        }
        @Override public long getLong(String key, long fallback) {
            return values.optLong(key, fallback);
        }
        @Override public float getFloat(String key, float fallback) {
            return (float) values.optDouble(key, fallback);
        }
        @Override public boolean getBoolean(String key, boolean fallback) {
            return values.optBoolean(key, fallback);
        }
        @Override public boolean contains(String key) {
            return values.has(key);
        }
        @Override public Editor edit() {
            return new Editor() {
                // In the pending changes, a null value marks a key for removal when the edit is
                // committed.
                private final Map<String, Object> changes = new HashMap<>();
                private boolean clear;
                @Override public Editor putString(String key, String value) { changes.put(key, value); return this; }
                @Override public Editor putStringSet(String key, Set<String> value) {
                    changes.put(key, value == null ? null : new JSONArray(value)); return this;
                }
                @Override public Editor putInt(String key, int value) { changes.put(key, value); return this; }
                @Override public Editor putLong(String key, long value) { changes.put(key, value); return this; }
                @Override public Editor putFloat(String key, float value) { changes.put(key, value); return this; }
                @Override public Editor putBoolean(String key, boolean value) { changes.put(key, value); return this; }
                @Override public Editor remove(String key) { changes.put(key, null); return this; }
                @Override public Editor clear() { clear = true; return this; }
                // apply runs the same synchronous commit, including the vault file write, on the
                // calling thread.
                @Override public void apply() { commit(); }
                @Override public boolean commit() {
                    try {
                        // clear() ignores the current values, so only this edit's puts survive.
                        // Removals still apply afterwards.
                        JSONObject next = clear ? new JSONObject() : copy(values);
                        for (Map.Entry<String, Object> change : changes.entrySet()) {
                            if (change.getValue() == null) next.remove(change.getKey());
                            else next.put(change.getKey(), change.getValue());
                        }
                        // Any failure in saveEntryPart returns false and leaves values as they
                        // were, so the view keeps showing the last saved state.
                        saveEntryPart(id, part, next);
                        values = next;
                        return true;
                    } catch (Exception failure) {
                        return false;
                    }
                }
            };
        }
        /**
         * Change listeners are accepted but never registered or called.
         */
        @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {}
        @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {}
    }
}
