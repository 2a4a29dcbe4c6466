/*
 * Runs one request from a Session2 and then schedules its follow-up work. A store token named
 * after the request type is acquired first. The matching Dispatcher operation runs, the timeout is
 * checked, the token is committed (renewed or saved) and the result is delivered. On failure the
 * token is aborted and the failure is recorded on the request in a form chosen by the exception
 * type, and the token is released on every path. Once a request reads Completed, commands chosen
 * by its type and result flags are queued, and each of its items is attached under its own token
 * in the same way.
 */
package com.soldanor.mpn.task;

import com.soldanor.mpn.request.SubscribeResult;
import com.soldanor.mpn.request.Dispatcher;
import com.soldanor.mpn.request.Item;
import com.soldanor.mpn.request.RequestState;
import com.soldanor.mpn.request.Session2;
import com.soldanor.mpn.request.SessionInfo;
import com.soldanor.interfaces.RequestException;
import com.soldanor.interfaces.RequestResult;
import com.soldanor.interfaces.ServiceException;
import com.soldanor.interfaces.SubscriptionInfo;
import com.soldanor.interfaces.UpdateResult;
import com.soldanor.interfaces.ItemListResult;
import com.soldanor.common.ErrorCode;
import com.soldanor.mpn.SubscribeCommand;
import com.soldanor.mpn.ReplaceCommand;
import com.soldanor.mpn.ItemCommand;
import com.soldanor.mpn.RefreshCommand;
import com.soldanor.mpn.ReconfigureCommand;
import com.soldanor.mpn.UnsubscribeCommand;
import com.soldanor.mpn.json.errors.ConnectionError;
import com.soldanor.mpn.client.MpnException;
import com.soldanor.mpndb.ActiveFlagged;
import com.soldanor.mpndb.MpnDbException;
import com.soldanor.mpndb.DatabaseConfig;

/**
 * Pairs one request with its dispatcher, subscription, client key and coalescing flag. All fields
 * are final and set once by the constructor, so a task keeps no state of its own between the steps
 * of run() apart from locals.
 */
class RequestTask implements Runnable {
    
    final Session2 request;
    final Dispatcher manager;
    final SubscriptionInfo subscription;
    /**
     * Passed to every Dispatcher call and queued command, and used as the session id when a
     * Subscribe opens a new session instead of resuming one.
     */
    final String clientKey;
    /**
     * Forwarded to fetchSome and placed in the SubscribeResult of a newly opened session; a
     * resumed session always reports false here instead.
     */
    final boolean coalescing;

    /**
     * Holds the 28 entries built by the static initializer. The parallel array decryptedStrings
     * starts with every slot null and fills each slot the first time decode() asks for it, then
     * keeps it for the life of the class.
     */
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;

    // Builds the encoded string table read by decode()
    static {
        String[] strings = new String[28];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The data is read as chunks, each preceded by one char giving its length. The first
        // chunk's length is this initial value, so the first chunk has no length char in front of
        // it.
        char partLength = '&';
        int position = -1;
        // The XOR applied to every char is salt ^ mask, where mask cycles through seven fixed
        // values by position within the chunk. The salt changes once, when the second data block
        // starts.
        int salt = 48;
        boolean lastBlock = false;
        while (true) {
            // position starts at -1, so the pre-increment makes the first chunk start at 0. On
            // later rounds it skips the length char that the previous round stopped on.
            char[] chars = data.substring(++position, position + partLength).toCharArray();
            int j = 0;
            do {
                int mask;
                // The mask depends on j % 7, so the pattern restarts every seven chars inside each
                // chunk and resets to its start for every new chunk.
                switch (j % 7) {
                    case 0: mask = 7; break;
                    case 1: mask = 32; break;
                    case 2: mask = 83; break;
                    case 3: mask = 53; break;
                    case 4: mask = 43; break;
                    case 5: mask = 82; break;
                    default: mask = 81; break;
                }
                chars[j] = (char) (chars[j] ^ (salt ^ mask));
                j++;
            } while (j < chars.length);
            // Entries are filled in the order the chunks appear across both blocks. Interning
            // makes equal entries share one String instance.
            strings[count++] = new String(chars).intern();
            // Advancing by the chunk length lands on the next chunk's length char. That char is
            // read here and skipped by the pre-increment at the top of the loop.
            if ((position += partLength) < dataLength) {
                partLength = data.charAt(position);
                continue;
            }
            // After the first block is used up, the loop switches once to the second block with
            // its own first length and salt. When that block also ends, lastBlock is already true
            // and the loop stops.
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            data = "";
            dataLength = data.length();
            partLength = '\u0013';
            position = -1;
            salt = 78;
        }
        encryptedStrings = strings;
        // Left all null so decode() can treat a null slot as "not yet decoded".
        decryptedStrings = new String[28];
    }
    
    /**
     * Stores the references as given; no checks are made here, so any problem with them only shows
     * when run() uses them.
     */
    RequestTask(Dispatcher manager, Session2 request, SubscriptionInfo subscription, String clientKey, boolean coalescing) {
        this.manager = manager;
        this.request = request;
        this.subscription = subscription;
        this.clientKey = clientKey;
        this.coalescing = coalescing;
    }
    
    @Override
    public void run() {
        // Becomes true only after the main phase and the item loop both finish without escaping.
        // The closing debug log uses it to pick between its two messages.
        boolean completed = false;
        try {
            try {
                request.log.trace(decode(-17036, 20816) + request.getName() + decode(-17043, 25203) + request.getType() + decode(-17044, -29689));

                // result stays null for Refresh and DiscardSession, whose Dispatcher calls return
                // nothing. Casting null in deliver() is legal Java, so those requests still
                // deliver.
                Object result = null;
                ActiveFlagged token = null;
                // Set only after a RefreshChanges, GetSnapshot or GetMeta fetch returns. It makes
                // finishRequest run later even if the timeout check or the commit fails
                // afterwards.
                boolean changed = false;

                try {
                    // Acquire sits inside the try, so if it throws, token is still null when the
                    // handlers call abort and the finally calls release. The token name is a fixed
                    // prefix plus the request type's enum name, so requests of the same type ask
                    // for the same name.
                    token = Dispatcher.getStore(manager).acquire(decode(-17030, 15371) + request.getType().name());

                    switch (request.getType()) {
                        case Subscribe:
                            // A previous key that is present and differs from the current key
                            // means the session is resumed, and the result carries the resumed id
                            // and sequence. For example, previous "a" with key "b" resumes. A null
                            // previous key, or one equal to the key, opens a fresh session with
                            // clientKey, the task's coalescing flag and sequence 0.
                            if (subscription.getPreviousKey() != null && !subscription.getPreviousKey().equals(subscription.getKey())) {
                                SessionInfo res = Dispatcher.resumeSession(manager, token, clientKey, request);
                                result = new SubscribeResult(res.id, false, res.sequence);
                            } else {
                                Dispatcher.openSession(manager, token, clientKey, request);
                                result = new SubscribeResult(clientKey, coalescing, 0);
                            }
                            break;
                        case Refresh:
                            Dispatcher.refresh(manager, token, clientKey, request);
                            break;
                        case RefreshChanges:
                            result = Dispatcher.fetchSome(manager, token, clientKey, coalescing, false, request);
                            changed = true;
                            break;
                        case GetSnapshot:
                            result = Dispatcher.fetchSome(manager, token, clientKey, coalescing, true, request);
                            changed = true;
                            break;
                        case GetFields:
                            result = Dispatcher.fetchFields(manager, token, clientKey, request);
                            break;
                        case GetMeta:
                            result = Dispatcher.fetchMeta(manager, token, clientKey, request);
                            changed = true;
                            break;
                        case GetAll:
                            result = Dispatcher.fetchAll(manager, token, clientKey, request);
                            break;
                        case OpenSession:
                            result = Dispatcher.createSession(manager, token, clientKey, request);
                            break;
                        case DiscardSession:
                            Dispatcher.discardSession(manager, token, clientKey, request);
                            break;
                    }

                    // Checked after the Dispatcher call, so a request that timed out while it ran
                    // is not committed or delivered. The INTERNAL_ERROR code sends it through the
                    // RequestException handler, which aborts the token and sets no new failure.
                    if (request.getStatus() == RequestState.TimedOut) {
                        throw new RequestException(decode(-17031, -6114) + request.getName() + decode(-17038, -12034), ErrorCode.INTERNAL_ERROR);
                    }

                    // The token's active flag picks the commit: renew for an active token, save
                    // for one that is not. Either way the commit comes before deliver(), so the
                    // caller sees a result only after the store step has returned.
                    if (token.isActive().get()) {
                        Dispatcher.getStore(manager).renew(token);
                    } else {
                        Dispatcher.getStore(manager).save(token);
                    }
                    request.deliver((RequestResult) result);

                } catch (MpnDbException e) {
                    request.log.warn(decode(-17045, 6588) + request.getName(), e);
                    try {
                        Dispatcher.getStore(manager).abort(token);
                    } catch (Throwable e2) {
                        // ignore
                    }
                    request.setFailure(new RequestException(decode(-17046, -29597) + request.getName() + decode(-17034, 31850), ErrorCode.INTERNAL_ERROR));
                } catch (RequestException e) {
                    request.log.warn(decode(-17028, 25733) + request.getName(), e);
                    try {
                        Dispatcher.getStore(manager).abort(token);
                    } catch (Throwable e2) {
                        // ignore
                    }
                    if (e.getCode() != ErrorCode.INTERNAL_ERROR) {
                        request.setFailure(e);
                    } else {
                        assert request.getStatus() == RequestState.TimedOut;
                    }
                } catch (ServiceException e) {
                    request.log.warn(decode(-17039, 7849) + request.getName(), e);
                    try {
                        Dispatcher.getStore(manager).abort(token);
                    } catch (Throwable e2) {
                        // ignore
                    }
                    // A ServiceException is handed to the request through fail(), while
                    // RequestException goes through setFailure().
                    request.fail(e);
                } catch (ConnectionError e) {
                    // Logged at error level with only the message and no stack trace. The request
                    // is then rejected with that same message rather than with the exception.
                    request.log.error(decode(-17026, 19839) + request.getName() + decode(-17052, -24011) + e.getMessage());
                    try {
                        Dispatcher.getStore(manager).abort(token);
                    } catch (Throwable e2) {
                        // ignore
                    }
                    request.reject(e.getMessage());
                } catch (RuntimeException e) {
                    request.log.fatal(decode(-17047, -23187) + request.getName() + decode(-17050, 9497) + e.getMessage(), e);
                    try {
                        Dispatcher.getStore(manager).abort(token);
                    } catch (Throwable e2) {
                        // ignore
                    }
                    request.abort(e);
                } catch (Error e) {
                    request.log.fatal(decode(-17025, -10016) + request.getName() + decode(-17050, 9497) + e.getMessage(), e);
                    try {
                        Dispatcher.getStore(manager).abort(token);
                    } catch (Throwable e2) {
                        // ignore
                    }
                    request.abort(e);
                } finally {
                    // Runs after a commit and after an abort alike. If release itself throws, the
                    // exception skips the follow-up phase and is handled by the outer
                    // RuntimeException or Error handler.
                    Dispatcher.getStore(manager).release(token);
                }

                // Runs after the token is released and whether or not the request succeeded, but
                // only when a fetch returned.
                if (changed) {
                    Dispatcher.finishRequest(manager, clientKey, request);
                }

                // Follow-up commands and item attachment happen only when the request reads
                // Completed after the phase above. A failed, rejected, aborted or timed-out
                // request queues nothing.
                if (request.getStatus() == RequestState.Completed) {
                    switch (request.getType()) {
                        case Subscribe:
                            assert result != null;
                            // The id is either the resumed session's id or clientKey, according to
                            // the branch taken in the first switch.
                            Dispatcher.getQueue(manager).enqueue(new SubscribeCommand(((SubscribeResult) result).id));
                            break;

                        case Refresh:
                            Dispatcher.getQueue(manager).enqueue(new UnsubscribeCommand(clientKey));
                            break;

                        case RefreshChanges:
                            assert result != null;
                            // A named config always gets a ReconfigureCommand, and the assert
                            // expects its update to be unchanged. Without a name, a changed and
                            // complete update also reconfigures, a changed but incomplete one
                            // replaces, and an unchanged one refreshes. For example, name null,
                            // changed true, complete false leads to a ReplaceCommand.
                            String groupName = request.getConfig().getName();
                            UpdateResult updateResult = (UpdateResult) result;
                            if (groupName != null) {
                                assert !updateResult.changed;
                                Dispatcher.getQueue(manager).enqueue(new ReconfigureCommand(clientKey, updateResult.value));
                            } else if (updateResult.changed) {
                                if (updateResult.complete) {
                                    Dispatcher.getQueue(manager).enqueue(new ReconfigureCommand(clientKey, updateResult.value));
                                } else {
                                    Dispatcher.getQueue(manager).enqueue(new ReplaceCommand(clientKey, updateResult.value));
                                }
                            } else {
                                Dispatcher.getQueue(manager).enqueue(new RefreshCommand(clientKey, updateResult.value));
                            }
                            break;

                        case GetSnapshot:
                            assert result != null;
                            // A snapshot always leads to a ReconfigureCommand with the fetched
                            // value, whatever the result's changed and complete flags say.
                            Dispatcher.getQueue(manager).enqueue(new ReconfigureCommand(clientKey, ((UpdateResult) result).value));
                            break;

                        case GetMeta:
                            assert result != null;
                            // One ItemCommand is queued per listed item, in list order. An empty
                            // list queues nothing.
                            for (String item : ((ItemListResult) result).items) {
                                Dispatcher.getQueue(manager).enqueue(new ItemCommand(clientKey, item));
                            }
                            break;

                        case DiscardSession:
                            String group = request.getConfig().getName();
                            // Passes the config's name, which the RefreshChanges case shows can be
                            // null, as the command's second argument.
                            Dispatcher.getQueue(manager).enqueue(new ReconfigureCommand(clientKey, group));
                            break;

                        // GetFields, GetAll and OpenSession queue nothing here; their results only
                        // go out through deliver().
                        default:
                            break;
                    }

                    // Each item gets its own token, named by a fixed prefix plus the item kind's
                    // enum name, and is committed the same way as the main token. Failures for one
                    // item are logged and its token aborted, but the loop goes on with the next
                    // item. The request's status is never changed by this loop.
                    for (Item fieldRequest : request.getItems()) {
                        // Cleared first so that a failing acquire leaves null, rather than the
                        // already released token from the main phase or the previous item, for
                        // abort and release to receive.
                        token = null;
                        try {
                            token = Dispatcher.getStore(manager).acquire(decode(-17032, 29107) + fieldRequest.getKind().name());

                            // The item is attached through the queue with the token before the
                            // token is committed. An exception here skips the commit and leads to
                            // the abort in the handlers below.
                            Dispatcher.getQueue(manager).attach(token, fieldRequest);
                            if (token.isActive().get()) {
                                Dispatcher.getStore(manager).renew(token);
                            } else {
                                Dispatcher.getStore(manager).save(token);
                            }

                        } catch (MpnDbException e) {
                            request.log.warn(decode(-17040, 13989) + request.getName(), e);
                            try {
                                Dispatcher.getStore(manager).abort(token);
                            } catch (Throwable e2) {
                                // ignore
                            }

                        } catch (MpnException e) {
                            request.log.warn(decode(-17041, 21917) + request.getName(), e);
                            try {
                                Dispatcher.getStore(manager).abort(token);
                            } catch (Throwable e2) {
                                // ignore
                            }

                        } catch (RuntimeException e) {
                            request.log.fatal(decode(-17035, -31510) + request.getName() + decode(-17050, 9497) + e.getMessage(), e);
                            try {
                                Dispatcher.getStore(manager).abort(token);
                            } catch (Throwable e2) {
                                // ignore
                            }

                        } catch (Error e) {
                            request.log.fatal(decode(-17029, 177) + request.getName() + decode(-17050, 9497) + e.getMessage(), e);
                            try {
                                Dispatcher.getStore(manager).abort(token);
                            } catch (Throwable e2) {
                                // ignore
                            }
                        } finally {
                            // Released for every item, whether it was committed or aborted. An
                            // exception from release leaves the loop and reaches the outer
                            // handlers, so later items are not attached.
                            Dispatcher.getStore(manager).release(token);
                        }
                    }
                }
                completed = true;
            } catch (DatabaseConfig e) {
                // ignore
            } catch (RuntimeException e) {
                request.log.fatal(decode(-17049, 8109) + request.getName() + decode(-17050, 9497) + e.getMessage(), e);
                request.abort(e);
            } catch (Error e) {
                request.log.fatal(decode(-17033, 17160) + request.getName() + decode(-17050, 9497) + e.getMessage(), e);
                request.abort(e);
            }
        } catch (Throwable e) {
            request.log.debug(decode(-17027, -15875) + request.getName() + decode(-17048, -16938) + request.getType() + decode(-17037, -11837) + request.getStatus());
            throw e;
        }
        // Uses the same message pieces as the catch-all path when completed is false, so an
        // ignored DatabaseConfig or a handled outer failure logs the same way as an escaping
        // throwable.
        if (completed) {
            request.log.debug(decode(-17051, -893) + request.getName() + decode(-17048, -16938) + request.getType() + decode(-17042, -18036) + request.getStatus());
        } else {
            request.log.debug(decode(-17027, -15875) + request.getName() + decode(-17048, -16938) + request.getType() + decode(-17037, -11837) + request.getStatus());
        }
    }

    // Decodes the string table entry selected by id on first use and caches it
    private static String decode(int id, int key) {
        // The id is folded with a fixed mask and cut to 16 bits to give the table slot. The cached
        // value for a slot depends only on the key of the first call that decodes it; later calls
        // return the cached string whatever key they pass.
        int index = (id ^ 0xffffbd7f) & 0xffff;
        if (decryptedStrings[index] == null) {
            char[] chars = encryptedStrings[index].toCharArray();
            int seed;
            // The low 8 bits of the entry's first char pick a seed from a fixed table of 256
            // values. Changing the entry's first char therefore changes the whole decoding of that
            // entry.
            switch (chars[0] & 0xff) {
                case 0: seed = 133; break;
                case 1: seed = 71; break;
                case 2: seed = 19; break;
                case 3: seed = 218; break;
                case 4: seed = 148; break;
                case 5: seed = 50; break;
                case 6: seed = 137; break;
                case 7: seed = 121; break;
                case 8: seed = 75; break;
                case 9: seed = 56; break;
                case 10: seed = 126; break;
                case 11: seed = 211; break;
                case 12: seed = 161; break;
                case 13: seed = 42; break;
                case 14: seed = 169; break;
                case 15: seed = 86; break;
                case 16: seed = 232; break;
                case 17: seed = 21; break;
                case 18: seed = 252; break;
                case 19: seed = 89; break;
                case 20: seed = 1; break;
                case 21: seed = 132; break;
                case 22: seed = 61; break;
                case 23: seed = 144; break;
                case 24: seed = 224; break;
                case 25: seed = 15; break;
                case 26: seed = 44; break;
                case 27: seed = 83; break;
                case 28: seed = 239; break;
                case 29: seed = 131; break;
                case 30: seed = 237; break;
                case 31: seed = 191; break;
                case 32: seed = 10; break;
                case 33: seed = 93; break;
                case 34: seed = 196; break;
                case 35: seed = 81; break;
                case 36: seed = 123; break;
                case 37: seed = 159; break;
                case 38: seed = 58; break;
                case 39: seed = 223; break;
                case 40: seed = 104; break;
                case 41: seed = 184; break;
                case 42: seed = 236; break;
                case 43: seed = 109; break;
                case 44: seed = 246; break;
                case 45: seed = 197; break;
                case 46: seed = 188; break;
                case 47: seed = 118; break;
                case 48: seed = 171; break;
                case 49: seed = 91; break;
                case 50: seed = 13; break;
                case 51: seed = 76; break;
                case 52: seed = 242; break;
                case 53: seed = 235; break;
                case 54: seed = 113; break;
                case 55: seed = 115; break;
                case 56: seed = 136; break;
                case 57: seed = 127; break;
                case 58: seed = 35; break;
                case 59: seed = 64; break;
                case 60: seed = 128; break;
                case 61: seed = 153; break;
                case 62: seed = 168; break;
                case 63: seed = 53; break;
                case 64: seed = 254; break;
                case 65: seed = 18; break;
                case 66: seed = 253; break;
                case 67: seed = 23; break;
                case 68: seed = 45; break;
                case 69: seed = 182; break;
                case 70: seed = 195; break;
                case 71: seed = 185; break;
                case 72: seed = 34; break;
                case 73: seed = 77; break;
                case 74: seed = 82; break;
                case 75: seed = 240; break;
                case 76: seed = 40; break;
                case 77: seed = 47; break;
                case 78: seed = 108; break;
                case 79: seed = 55; break;
                case 80: seed = 226; break;
                case 81: seed = 189; break;
                case 82: seed = 79; break;
                case 83: seed = 174; break;
                case 84: seed = 238; break;
                case 85: seed = 100; break;
                case 86: seed = 30; break;
                case 87: seed = 247; break;
                case 88: seed = 94; break;
                case 89: seed = 74; break;
                case 90: seed = 124; break;
                case 91: seed = 63; break;
                case 92: seed = 85; break;
                case 93: seed = 25; break;
                case 94: seed = 107; break;
                case 95: seed = 160; break;
                case 96: seed = 154; break;
                case 97: seed = 5; break;
                case 98: seed = 219; break;
                case 99: seed = 16; break;
                case 100: seed = 38; break;
                case 101: seed = 248; break;
                case 102: seed = 70; break;
                case 103: seed = 62; break;
                case 104: seed = 156; break;
                case 105: seed = 31; break;
                case 106: seed = 220; break;
                case 107: seed = 146; break;
                case 108: seed = 111; break;
                case 109: seed = 46; break;
                case 110: seed = 207; break;
                case 111: seed = 141; break;
                case 112: seed = 39; break;
                case 113: seed = 187; break;
                case 114: seed = 24; break;
                case 115: seed = 198; break;
                case 116: seed = 7; break;
                case 117: seed = 37; break;
                case 118: seed = 193; break;
                case 119: seed = 166; break;
                case 120: seed = 11; break;
                case 121: seed = 143; break;
                case 122: seed = 158; break;
                case 123: seed = 90; break;
                case 124: seed = 120; break;
                case 125: seed = 96; break;
                case 126: seed = 251; break;
                case 127: seed = 102; break;
                case 128: seed = 110; break;
                case 129: seed = 170; break;
                case 130: seed = 138; break;
                case 131: seed = 194; break;
                case 132: seed = 125; break;
                case 133: seed = 165; break;
                case 134: seed = 112; break;
                case 135: seed = 20; break;
                case 136: seed = 228; break;
                case 137: seed = 162; break;
                case 138: seed = 41; break;
                case 139: seed = 203; break;
                case 140: seed = 244; break;
                case 141: seed = 151; break;
                case 142: seed = 116; break;
                case 143: seed = 9; break;
                case 144: seed = 255; break;
                case 145: seed = 22; break;
                case 146: seed = 147; break;
                case 147: seed = 234; break;
                case 148: seed = 114; break;
                case 149: seed = 73; break;
                case 150: seed = 4; break;
                case 151: seed = 69; break;
                case 152: seed = 117; break;
                case 153: seed = 245; break;
                case 154: seed = 51; break;
                case 155: seed = 57; break;
                case 156: seed = 103; break;
                case 157: seed = 205; break;
                case 158: seed = 152; break;
                case 159: seed = 105; break;
                case 160: seed = 27; break;
                case 161: seed = 186; break;
                case 162: seed = 92; break;
                case 163: seed = 98; break;
                case 164: seed = 179; break;
                case 165: seed = 208; break;
                case 166: seed = 2; break;
                case 167: seed = 183; break;
                case 168: seed = 140; break;
                case 169: seed = 26; break;
                case 170: seed = 6; break;
                case 171: seed = 202; break;
                case 172: seed = 32; break;
                case 173: seed = 106; break;
                case 174: seed = 157; break;
                case 175: seed = 80; break;
                case 176: seed = 233; break;
                case 177: seed = 209; break;
                case 178: seed = 0; break;
                case 179: seed = 88; break;
                case 180: seed = 206; break;
                case 181: seed = 201; break;
                case 182: seed = 139; break;
                case 183: seed = 200; break;
                case 184: seed = 43; break;
                case 185: seed = 36; break;
                case 186: seed = 176; break;
                case 187: seed = 241; break;
                case 188: seed = 48; break;
                case 189: seed = 212; break;
                case 190: seed = 122; break;
                case 191: seed = 215; break;
                case 192: seed = 130; break;
                case 193: seed = 3; break;
                case 194: seed = 68; break;
                case 195: seed = 163; break;
                case 196: seed = 231; break;
                case 197: seed = 95; break;
                case 198: seed = 78; break;
                case 199: seed = 134; break;
                case 200: seed = 17; break;
                case 201: seed = 243; break;
                case 202: seed = 65; break;
                case 203: seed = 217; break;
                case 204: seed = 29; break;
                case 205: seed = 33; break;
                case 206: seed = 84; break;
                case 207: seed = 101; break;
                case 208: seed = 67; break;
                case 209: seed = 178; break;
                case 210: seed = 222; break;
                case 211: seed = 87; break;
                case 212: seed = 142; break;
                case 213: seed = 229; break;
                case 214: seed = 150; break;
                case 215: seed = 8; break;
                case 216: seed = 149; break;
                case 217: seed = 60; break;
                case 218: seed = 28; break;
                case 219: seed = 216; break;
                case 220: seed = 59; break;
                case 221: seed = 164; break;
                case 222: seed = 155; break;
                case 223: seed = 52; break;
                case 224: seed = 72; break;
                case 225: seed = 249; break;
                case 226: seed = 225; break;
                case 227: seed = 181; break;
                case 228: seed = 129; break;
                case 229: seed = 97; break;
                case 230: seed = 173; break;
                case 231: seed = 54; break;
                case 232: seed = 167; break;
                case 233: seed = 192; break;
                case 234: seed = 99; break;
                case 235: seed = 190; break;
                case 236: seed = 172; break;
                case 237: seed = 135; break;
                case 238: seed = 213; break;
                case 239: seed = 119; break;
                case 240: seed = 145; break;
                case 241: seed = 210; break;
                case 242: seed = 180; break;
                case 243: seed = 66; break;
                case 244: seed = 12; break;
                case 245: seed = 227; break;
                case 246: seed = 177; break;
                case 247: seed = 49; break;
                case 248: seed = 14; break;
                case 249: seed = 204; break;
                case 250: seed = 221; break;
                case 251: seed = 214; break;
                case 252: seed = 250; break;
                case 253: seed = 175; break;
                case 254: seed = 230; break;
                default: seed = 199; break;
            }
            // The starting value for even positions is the key's low byte minus the seed, wrapped
            // into 0..255. For example, a low byte of 10 and a seed of 20 give -10, which becomes
            // 246.
            int even = (key & 0xff) - seed;
            if (even < 0) {
                even += 256;
            }
            // Bits 8 to 15 of the key, minus the same seed and wrapped the same way, start the
            // odd-position value. The two positions thus run as separate streams.
            int odd = ((key & 0xffff) >>> 8) - seed;
            if (odd < 0) {
                odd += 256;
            }
            for (int j = 0; j < chars.length; j++) {
                if (j % 2 == 0) {
                    chars[j] = (char) (chars[j] ^ even);
                    // The value for the next even position is this one rotated right by 3 within 8
                    // bits, then XORed with the char just decoded. For example, 1 rotates to 32
                    // because 1 >>> 3 is 0 and 1 << 5 is 32. Each output char therefore affects
                    // every later char in its stream.
                    even = ((even >>> 3 | even << 5) ^ chars[j]) & 0xff;
                } else {
                    chars[j] = (char) (chars[j] ^ odd);
                    odd = ((odd >>> 3 | odd << 5) ^ chars[j]) & 0xff;
                }
            }
            // Stored before returning so later calls for this slot skip the work. Interning lets
            // equal decoded strings share one instance.
            decryptedStrings[index] = new String(chars).intern();
        }
        return decryptedStrings[index];
    }
}
