/*
 * Runs one device request: the task holds the dispatcher, the request, its subscription info, a
 * subject and a coalescing flag, and does the request's store work inside a store handle before
 * reporting the outcome on the request. The work goes through Dispatcher's static helpers in a
 * fixed order: acquire a handle named after the request type, call the helper for that type, check
 * for a timeout, renew or save the handle, deliver the result, and release the handle on every
 * path. Once the request reads Completed, follow-up commands are enqueued for the subject and each
 * of the request's items is attached under its own handle. Log text comes from a private table of
 * encoded constants, decoded on first use and cached per slot.
 */
package com.soldanor.mpn.request;

import com.soldanor.common.ErrorCode;
import com.soldanor.interfaces.ItemListResult;
import com.soldanor.interfaces.RequestException;
import com.soldanor.interfaces.RequestResult;
import com.soldanor.interfaces.ServiceException;
import com.soldanor.mpn.request.SubscribeResult;
import com.soldanor.interfaces.SubscriptionInfo;
import com.soldanor.interfaces.UpdateResult;
import com.soldanor.mpn.ItemCommand;
import com.soldanor.mpn.ReconfigureCommand;
import com.soldanor.mpn.RefreshCommand;
import com.soldanor.mpn.ReplaceCommand;
import com.soldanor.mpn.SubscribeCommand;
import com.soldanor.mpn.UnsubscribeCommand;
import com.soldanor.mpn.json.errors.ConnectionError;
import com.soldanor.mpn.client.MpnException;
import com.soldanor.mpndb.ActiveFlagged;
import com.soldanor.mpndb.DatabaseConfig;
import com.soldanor.mpndb.MpnDbException;

import java.util.Iterator;

/**
 * All inputs sit in final fields set once by the constructor, so each task carries everything it
 * needs when handed to whatever runs it; run takes no arguments and reports only through the
 * request object and the dispatcher's queue.
 */
class DeviceRequestTask implements Runnable
{
	/**
	 * True when assertions are off for Dispatcher, not for this class; it guards the result and
	 * status checks in run, so enabling assertions for Dispatcher turns those checks on here.
	 */
	static final boolean $assertionsDisabled;

	/**
	 * Encoded text for each slot, built once by the static block; decode reads a slot without
	 * changing it and writes its output to decodedCache instead.
	 */
	private static final String[] strings;

	/**
	 * Decoded text for the same 28 slots, filled on first use by decode; a null entry means the
	 * slot has not been decoded yet.
	 */
	private static final String[] decodedCache;

	/**
	 * Fills strings once at class load: each chunk of the source text is XORed character by
	 * character and interned into the next slot, then decodedCache is sized to match.
	 */
	static
	{
		// Builds the table of encoded string constants, chunk by chunk
		String[] decoded = new String[28];
		// Index of the next free slot in decoded, advanced once per chunk.
		int count = 0;
		String blob = "";
		int length = ""
			.length();
		// Each later chunk's length is read from the character just after the previous chunk; only
		// the first length is fixed.
		char chunkLength = '3';
		int pos = -1;
		int key = 92;
		boolean lastBlob = false;
		while (length > 0)
		{
			// pos points at the previous length character, or at -1 at the start, so stepping by
			// one lands on the first character of the chunk.
			pos++;
			String chunk = blob.substring(pos, pos + chunkLength);
			char[] chars = chunk.toCharArray();
			int index = 0;
			do
			{
				int mask;
				// The mask cycles through seven values by character position and is combined with
				// the pass key, so equal characters are transformed differently at different
				// offsets and in the two passes.
				switch (index % 7)
				{
				case 0: mask = 54; break;
				case 1: mask = 61; break;
				case 2: mask = 99; break;
				case 3: mask = 82; break;
				case 4: mask = 73; break;
				case 5: mask = 82; break;
				default: mask = 86; break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			// pos now points at the length character of the next chunk; while it is still inside
			// the blob the loop continues with that length.
			if ((pos += chunkLength) < length)
			{
				chunkLength = blob.charAt(pos);
				continue;
			}
			// When the first blob runs out, the state is reset for a second blob with its own key;
			// lastBlob makes the end of that second blob stop the loop.
			if (lastBlob)
				break;
			blob = "";
			length = ""
				.length();
			chunkLength = '3';
			pos = -1;
			key = 63;
			lastBlob = true;
		}
		strings = decoded;
		decodedCache = new String[28];
		$assertionsDisabled = !Dispatcher.class.desiredAssertionStatus();
	}

	/**
	 * The request being served; its log, type, status, result and failure are read and written
	 * throughout run.
	 */
	final Session2 request;
	/**
	 * Read only for Subscribe, where its previous and current keys choose between resuming and
	 * opening a session.
	 */
	final SubscriptionInfo subscription;
	/**
	 * Passed to every Dispatcher helper and to each follow-up command.
	 */
	final String subject;
	/**
	 * Passed to fetchSome and, for a newly opened session, into the SubscribeResult.
	 */
	final boolean coalescing;
	/**
	 * Supplies the store and the queue through Dispatcher's static accessors, and is the first
	 * argument to every Dispatcher helper.
	 */
	final Dispatcher manager;

	DeviceRequestTask(Dispatcher manager, Session2 request, SubscriptionInfo subscription, String subject, boolean coalescing)
	{
		this.manager = manager;
		this.request = request;
		this.subscription = subscription;
		this.subject = subject;
		this.coalescing = coalescing;
	}

	/**
	 * A RuntimeException or Error thrown inside the outer try is not passed on: the inner handlers
	 * turn store failures into request outcomes, and the outer handlers abort the request for
	 * anything that escapes them.
	 */
	@Override
	public void run()
	{
		// Set only after the follow-up and item work ends without reaching the outer handlers; the
		// finally block chooses its trace message by it.
		boolean completed = false;
		try
		{
			try
			{
				request.log.debug(decode(22289, 31535) + request.getName() + decode(22275, 29798) + request.getType()
					+ decode(22277, 24594));
				// Stays null for Refresh, DiscardSession and any type without a case, and is then
				// delivered as null.
				Object result = null;
				ActiveFlagged store = null;
				// Set only for RefreshChanges, GetSnapshot and GetMeta, and only after their fetch
				// call returned; finishRequest then runs after the handle is released, even if the
				// timeout check or the commit threw afterwards.
				boolean doFinish = false;
				try
				{
					// The handle name is a fixed prefix plus the request type, so each type works
					// in its own handle; if acquire throws, store stays null and the handlers
					// below pass null to abort and release.
					store = Dispatcher.getStore(manager).acquire(decode(22291, -19908) + request.getType().name());
					switch (request.getType())
					{
					case Subscribe:
						// A previous key that is present and differs from the current key means a
						// resumed session, whose id and sequence go into the result; otherwise a
						// new session is opened and the result carries the subject, the coalescing
						// flag and sequence 0. Example: a null previous key, or one equal to the
						// key, takes the open path.
						if ((subscription.getPreviousKey() != null)
							&& !subscription.getPreviousKey().equals(subscription.getKey()))
						{
							SessionInfo info = Dispatcher.resumeSession(manager, store, subject, request);
							result = new SubscribeResult(info.id, false, info.sequence);
						}
						else
						{
							Dispatcher.openSession(manager, store, subject, request);
							result = new SubscribeResult(subject, coalescing, 0);
						}
						break;
					case Refresh:
						Dispatcher.refresh(manager, store, subject, request);
						break;
					case RefreshChanges:
						// The fifth argument is false here and true for GetSnapshot; otherwise the
						// two types share fetchSome.
						result = Dispatcher.fetchSome(manager, store, subject, coalescing, false, request);
						doFinish = true;
						break;
					case GetSnapshot:
						result = Dispatcher.fetchSome(manager, store, subject, coalescing, true, request);
						doFinish = true;
						break;
					case GetFields:
						result = Dispatcher.fetchFields(manager, store, subject, request);
						break;
					case GetMeta:
						result = Dispatcher.fetchMeta(manager, store, subject, request);
						doFinish = true;
						break;
					case GetAll:
						result = Dispatcher.fetchAll(manager, store, subject, request);
						break;
					case OpenSession:
						result = Dispatcher.createSession(manager, store, subject, request);
						break;
					case DiscardSession:
						Dispatcher.discardSession(manager, store, subject, request);
						break;
					default:
						break;
					}

					// Checked after the work, so a request that timed out during its store call is
					// not committed: the exception goes to the RequestException handler, which
					// aborts the handle and, because the code is INTERNAL_ERROR, sets no failure.
					if (request.getStatus() == RequestState.TimedOut)
					{
						throw new RequestException(decode(22297, 22086) + request.getName() + decode(22278, -16912),
							ErrorCode.INTERNAL_ERROR);
					}

					// The handle's active flag decides how the work is committed: an active handle
					// is renewed, an inactive one saved.
					if (store.isActive().get())
						Dispatcher.getStore(manager).renew(store);
					else
						Dispatcher.getStore(manager).save(store);
					// Reached only when nothing above threw; the cast also accepts a null result.
					request.deliver((RequestResult) result);
				}
				catch (MpnDbException e)
				{
					request.log.warn(decode(22299, 16469) + request.getName(), e);
					try
					{
						// Each handler first aborts the handle on a best-effort basis, so a
						// failing abort cannot hide the original error, and then reports the
						// request in its own way.
						Dispatcher.getStore(manager).abort(store);
					}
					catch (Throwable ignored)
					{
						// best effort
					}
					// Store errors reach the request as a new RequestException with
					// INTERNAL_ERROR, not as the store exception itself.
					RequestException failure = new RequestException(decode(22290, 16696) + request.getName()
						+ decode(22294, 21747), ErrorCode.INTERNAL_ERROR);
					request.setFailure(failure);
				}
				catch (RequestException e)
				{
					request.log.warn(decode(22302, -22790) + request.getName(), e);
					try
					{
						Dispatcher.getStore(manager).abort(store);
					}
					catch (Throwable ignored)
					{
						// best effort
					}
					// Only non-internal codes become the request's failure; an INTERNAL_ERROR here
					// is expected to come from the timeout check above, which the assertion
					// enforces when enabled, and no failure is set for it.
					if (e.getCode() != ErrorCode.INTERNAL_ERROR)
						request.setFailure(e);
					else if (!$assertionsDisabled && request.getStatus() != RequestState.TimedOut)
						// an internal error raised here means the request has timed out
						throw new AssertionError();
				}
				catch (ServiceException e)
				{
					request.log.warn(decode(22286, -22727) + request.getName(), e);
					try
					{
						Dispatcher.getStore(manager).abort(store);
					}
					catch (Throwable ignored)
					{
						// best effort
					}
					// Service errors go through fail, unlike the setFailure used for request and
					// store errors.
					request.fail(e);
				}
				catch (ConnectionError ce)
				{
					// A connection error is logged at info rather than warn, and the request is
					// rejected with only the error message.
					request.log.info(decode(22298, -18250) + request.getName() + decode(22274, 31869) + ce.getMessage());
					try
					{
						Dispatcher.getStore(manager).abort(store);
					}
					catch (Throwable ignored)
					{
						// best effort
					}
					request.reject(ce.getMessage());
				}
				catch (RuntimeException e)
				{
					request.log.error(decode(22279, 25842) + request.getName() + decode(22300, 26745) + e.getMessage(), e);
					try
					{
						Dispatcher.getStore(manager).abort(store);
					}
					catch (Throwable ignored)
					{
						// best effort
					}
					// Runtime exceptions and errors abort the request and are not rethrown, so run
					// goes on to the finish and follow-up steps.
					request.abort(e);
				}
				catch (Error e)
				{
					request.log.error(decode(22276, 17508) + request.getName() + decode(22300, 26745) + e.getMessage(), e);
					try
					{
						Dispatcher.getStore(manager).abort(store);
					}
					catch (Throwable ignored)
					{
						// best effort
					}
					request.abort(e);
				}
				finally
				{
					// Runs on every path, including when acquire failed and store is null.
					Dispatcher.getStore(manager).release(store);
				}

				// The finishing call comes after release, so it never runs while this task still
				// holds the type's handle.
				if (doFinish)
					Dispatcher.finishRequest(manager, subject, request);

				// Follow-up commands and item attachment happen only when the request reads
				// Completed here; any other status skips them, and completed is still set below.
				if (request.getStatus() == RequestState.Completed)
				{
					switch (request.getType())
					{
					case Subscribe:
					{
						if (!$assertionsDisabled && result == null)
							throw new AssertionError();
						// The id is the resumed session's id or, for a new session, the subject,
						// as chosen in the first switch.
						SubscribeCommand command = new SubscribeCommand(((SubscribeResult) result).id);
						Dispatcher.getQueue(manager).enqueue(command);
						break;
					}
					case Refresh:
					{
						// A completed Refresh is followed by an UnsubscribeCommand for the
						// subject.
						UnsubscribeCommand command = new UnsubscribeCommand(subject);
						Dispatcher.getQueue(manager).enqueue(command);
						break;
					}
					case RefreshChanges:
					{
						if (!$assertionsDisabled && result == null)
							throw new AssertionError();
						// The command depends on the config name and the changed and complete
						// flags: a named config always gives a Reconfigure and must report no
						// change; without a name, changed and complete gives a Reconfigure,
						// changed but incomplete a Replace, and unchanged a Refresh. Example: name
						// null, changed true, complete false enqueues a ReplaceCommand.
						String configName = request.getConfig().getName();
						UpdateResult data = (UpdateResult) result;
						if (configName != null)
						{
							if (!$assertionsDisabled && data.changed)
								throw new AssertionError();
							ReconfigureCommand command = new ReconfigureCommand(subject, data.value);
							Dispatcher.getQueue(manager).enqueue(command);
						}
						else if (data.changed)
						{
							if (data.complete)
							{
								ReconfigureCommand command = new ReconfigureCommand(subject, data.value);
								Dispatcher.getQueue(manager).enqueue(command);
							}
							else
							{
								ReplaceCommand command = new ReplaceCommand(subject, data.value);
								Dispatcher.getQueue(manager).enqueue(command);
							}
						}
						else
						{
							RefreshCommand command = new RefreshCommand(subject, data.value);
							Dispatcher.getQueue(manager).enqueue(command);
						}
						break;
					}
					case GetSnapshot:
					{
						if (!$assertionsDisabled && result == null)
							throw new AssertionError();
						// A completed snapshot always enqueues a Reconfigure with the fetched
						// value.
						ReconfigureCommand command = new ReconfigureCommand(subject, ((UpdateResult) result).value);
						Dispatcher.getQueue(manager).enqueue(command);
						break;
					}
					case GetMeta:
					{
						if (!$assertionsDisabled && result == null)
							throw new AssertionError();
						// One ItemCommand per listed item, in the list's iteration order; an empty
						// list enqueues nothing.
						Iterator<String> iterator = ((ItemListResult) result).items.iterator();
						while (iterator.hasNext())
						{
							String item = iterator.next();
							ItemCommand command = new ItemCommand(subject, item);
							Dispatcher.getQueue(manager).enqueue(command);
						}
						break;
					}
					case DiscardSession:
					{
						String configName = request.getConfig().getName();
						// The command gets the config name rather than a fetched value, and that
						// name may be null, as the RefreshChanges case allows.
						ReconfigureCommand command = new ReconfigureCommand(subject, configName);
						Dispatcher.getQueue(manager).enqueue(command);
						break;
					}
					default:
						break;
					}

					// Each item is attached under its own handle, named by a fixed prefix plus the
					// item's kind; a failure is logged and that handle aborted, but the loop goes
					// on with the next item and the request's outcome is not changed.
					Iterator<Item> iterator = request.getItems().iterator();
					while (iterator.hasNext())
					{
						Item item = iterator.next();

						ActiveFlagged itemStore = null;
						try
						{
							itemStore = Dispatcher.getStore(manager).acquire(decode(22284, 26214) + item.getKind().name());
							// Attaching happens inside the item's handle, which is then renewed or
							// saved by the same active-flag rule as the request's handle.
							Dispatcher.getQueue(manager).attach(itemStore, item);
							if (itemStore.isActive().get())
								Dispatcher.getStore(manager).renew(itemStore);
							else
								Dispatcher.getStore(manager).save(itemStore);
						}
						catch (MpnDbException e)
						{
							request.log.warn(decode(22295, -19853) + request.getName(), e);
							try
							{
								Dispatcher.getStore(manager).abort(itemStore);
							}
							catch (Throwable ignored)
							{
								// best effort
							}
						}
						catch (MpnException e)
						{
							request.log.warn(decode(22293, 28516) + request.getName(), e);
							try
							{
								Dispatcher.getStore(manager).abort(itemStore);
							}
							catch (Throwable ignored)
							{
								// best effort
							}
						}
						catch (RuntimeException e)
						{
							request.log.error(decode(22285, 3486) + request.getName() + decode(22300, 26745) + e.getMessage(), e);
							try
							{
								Dispatcher.getStore(manager).abort(itemStore);
							}
							catch (Throwable ignored)
							{
								// best effort
							}
						}
						catch (Error e)
						{
							request.log.error(decode(22272, -23494) + request.getName() + decode(22300, 26745) + e.getMessage(), e);
							try
							{
								Dispatcher.getStore(manager).abort(itemStore);
							}
							catch (Throwable ignored)
							{
								// best effort
							}
						}
						finally
						{
							// Released for every item, also when acquire threw and itemStore is
							// still null.
							Dispatcher.getStore(manager).release(itemStore);
						}
					}
				}
				// Reached after the request was handled and, for a Completed request, after every
				// item was tried.
				completed = true;
			}
			catch (DatabaseConfig e)
			{
				// the request ends without further handling
			}
			catch (RuntimeException e)
			{
				// Catches runtime exceptions that escaped the inner handlers, such as those from
				// release, finishRequest or a command enqueue, and aborts the request.
				request.log.error(decode(22292, 2239) + request.getName() + decode(22300, 26745) + e.getMessage(), e);
				request.abort(e);
			}
			catch (Error e)
			{
				// Errors that escape here include an AssertionError from the checks in the result
				// switch or from the RequestException handler.
				request.log.error(decode(22288, -954) + request.getName() + decode(22300, 26745) + e.getMessage(), e);
				request.abort(e);
			}
		}
		finally
		{
			// normal completion and interrupted runs are logged with different messages
			if (completed)
				request.log.trace(decode(22296, 2864) + request.getName() + decode(22301, 510) + request.getType()
					+ decode(22287, 22878) + request.getStatus());
			else
				request.log.trace(decode(22303, 6559) + request.getName() + decode(22301, 510) + request.getType()
					+ decode(22273, -2742) + request.getStatus());
		}
	}

	// Decodes an encoded string constant and caches the result
	private static String decode(int caller, int call)
	{
		// The slot index comes from XORing caller with 0x5714 and keeping 16 bits. Example: caller
		// 22289 is 0x5711, and 0x5711 ^ 0x5714 = 0x0005, which is slot 5; caller 22272 gives
		// 0x0014, slot 20. The distinct caller values used in run map one to one onto slots 0 to
		// 27.
		int k = (caller ^ 0x5714) & 0xFFFF;
		// A slot is decoded only while its cache entry is empty and its source slot holds text; an
		// empty source slot returns null.
		if (decodedCache[k] == null && strings[k] != null)
		{
			char[] buffer = strings[k].toCharArray();
			int key;
			// The low byte of the first character picks the base key from a fixed 256-case table.
			switch (buffer[0] & 0xFF)
			{
			case 0: key = 92; break;
			case 1: key = 96; break;
			case 2: key = 53; break;
			case 3: key = 217; break;
			case 4: key = 249; break;
			case 5: key = 104; break;
			case 6: key = 3; break;
			case 7: key = 90; break;
			case 8: key = 39; break;
			case 9: key = 79; break;
			case 10: key = 17; break;
			case 11: key = 153; break;
			case 12: key = 72; break;
			case 13: key = 106; break;
			case 14: key = 64; break;
			case 15: key = 215; break;
			case 16: key = 120; break;
			case 17: key = 137; break;
			case 18: key = 228; break;
			case 19: key = 151; break;
			case 20: key = 206; break;
			case 21: key = 41; break;
			case 22: key = 11; break;
			case 23: key = 49; break;
			case 24: key = 218; break;
			case 25: key = 127; break;
			case 26: key = 190; break;
			case 27: key = 99; break;
			case 28: key = 198; break;
			case 29: key = 1; break;
			case 30: key = 247; break;
			case 31: key = 4; break;
			case 32: key = 65; break;
			case 33: key = 82; break;
			case 34: key = 212; break;
			case 35: key = 135; break;
			case 36: key = 37; break;
			case 37: key = 8; break;
			case 38: key = 83; break;
			case 39: key = 201; break;
			case 40: key = 189; break;
			case 41: key = 2; break;
			case 42: key = 13; break;
			case 43: key = 193; break;
			case 44: key = 207; break;
			case 45: key = 24; break;
			case 46: key = 191; break;
			case 47: key = 188; break;
			case 48: key = 131; break;
			case 49: key = 118; break;
			case 50: key = 161; break;
			case 51: key = 107; break;
			case 52: key = 89; break;
			case 53: key = 67; break;
			case 54: key = 103; break;
			case 55: key = 100; break;
			case 56: key = 98; break;
			case 57: key = 240; break;
			case 58: key = 248; break;
			case 59: key = 46; break;
			case 60: key = 134; break;
			case 61: key = 231; break;
			case 62: key = 181; break;
			case 63: key = 136; break;
			case 64: key = 22; break;
			case 65: key = 111; break;
			case 66: key = 54; break;
			case 67: key = 162; break;
			case 68: key = 93; break;
			case 69: key = 112; break;
			case 70: key = 95; break;
			case 71: key = 114; break;
			case 72: key = 239; break;
			case 73: key = 208; break;
			case 74: key = 29; break;
			case 75: key = 140; break;
			case 76: key = 187; break;
			case 77: key = 224; break;
			case 78: key = 21; break;
			case 79: key = 126; break;
			case 80: key = 180; break;
			case 81: key = 205; break;
			case 82: key = 157; break;
			case 83: key = 35; break;
			case 84: key = 60; break;
			case 85: key = 246; break;
			case 86: key = 211; break;
			case 87: key = 154; break;
			case 88: key = 23; break;
			case 89: key = 48; break;
			case 90: key = 9; break;
			case 91: key = 52; break;
			case 92: key = 250; break;
			case 93: key = 75; break;
			case 94: key = 116; break;
			case 95: key = 185; break;
			case 96: key = 14; break;
			case 97: key = 216; break;
			case 98: key = 186; break;
			case 99: key = 139; break;
			case 100: key = 63; break;
			case 101: key = 242; break;
			case 102: key = 204; break;
			case 103: key = 66; break;
			case 104: key = 5; break;
			case 105: key = 108; break;
			case 106: key = 80; break;
			case 107: key = 184; break;
			case 108: key = 169; break;
			case 109: key = 7; break;
			case 110: key = 36; break;
			case 111: key = 174; break;
			case 112: key = 28; break;
			case 113: key = 213; break;
			case 114: key = 172; break;
			case 115: key = 241; break;
			case 116: key = 219; break;
			case 117: key = 173; break;
			case 118: key = 16; break;
			case 119: key = 62; break;
			case 120: key = 149; break;
			case 121: key = 175; break;
			case 122: key = 155; break;
			case 123: key = 26; break;
			case 124: key = 147; break;
			case 125: key = 232; break;
			case 126: key = 166; break;
			case 127: key = 91; break;
			case 128: key = 164; break;
			case 129: key = 192; break;
			case 130: key = 74; break;
			case 131: key = 226; break;
			case 132: key = 10; break;
			case 133: key = 44; break;
			case 134: key = 244; break;
			case 135: key = 117; break;
			case 136: key = 30; break;
			case 137: key = 178; break;
			case 138: key = 38; break;
			case 139: key = 110; break;
			case 140: key = 210; break;
			case 141: key = 34; break;
			case 142: key = 97; break;
			case 143: key = 221; break;
			case 144: key = 179; break;
			case 145: key = 146; break;
			case 146: key = 199; break;
			case 147: key = 61; break;
			case 148: key = 158; break;
			case 149: key = 225; break;
			case 150: key = 209; break;
			case 151: key = 254; break;
			case 152: key = 159; break;
			case 153: key = 33; break;
			case 154: key = 68; break;
			case 155: key = 163; break;
			case 156: key = 148; break;
			case 157: key = 165; break;
			case 158: key = 94; break;
			case 159: key = 122; break;
			case 160: key = 197; break;
			case 161: key = 15; break;
			case 162: key = 171; break;
			case 163: key = 235; break;
			case 164: key = 124; break;
			case 165: key = 20; break;
			case 166: key = 145; break;
			case 167: key = 73; break;
			case 168: key = 196; break;
			case 169: key = 121; break;
			case 170: key = 142; break;
			case 171: key = 113; break;
			case 172: key = 31; break;
			case 173: key = 202; break;
			case 174: key = 115; break;
			case 175: key = 251; break;
			case 176: key = 214; break;
			case 177: key = 222; break;
			case 178: key = 77; break;
			case 179: key = 237; break;
			case 180: key = 143; break;
			case 181: key = 55; break;
			case 182: key = 43; break;
			case 183: key = 42; break;
			case 184: key = 45; break;
			case 185: key = 170; break;
			case 186: key = 138; break;
			case 187: key = 87; break;
			case 188: key = 58; break;
			case 189: key = 236; break;
			case 190: key = 78; break;
			case 191: key = 6; break;
			case 192: key = 176; break;
			case 193: key = 203; break;
			case 194: key = 168; break;
			case 195: key = 40; break;
			case 196: key = 229; break;
			case 197: key = 183; break;
			case 198: key = 18; break;
			case 199: key = 12; break;
			case 200: key = 245; break;
			case 201: key = 238; break;
			case 202: key = 195; break;
			case 203: key = 177; break;
			case 204: key = 32; break;
			case 205: key = 50; break;
			case 206: key = 255; break;
			case 207: key = 88; break;
			case 208: key = 0; break;
			case 209: key = 128; break;
			case 210: key = 182; break;
			case 211: key = 130; break;
			case 212: key = 223; break;
			case 213: key = 85; break;
			case 214: key = 194; break;
			case 215: key = 19; break;
			case 216: key = 129; break;
			case 217: key = 200; break;
			case 218: key = 152; break;
			case 219: key = 109; break;
			case 220: key = 51; break;
			case 221: key = 252; break;
			case 222: key = 160; break;
			case 223: key = 233; break;
			case 224: key = 156; break;
			case 225: key = 71; break;
			case 226: key = 101; break;
			case 227: key = 150; break;
			case 228: key = 253; break;
			case 229: key = 234; break;
			case 230: key = 132; break;
			case 231: key = 59; break;
			case 232: key = 123; break;
			case 233: key = 119; break;
			case 234: key = 125; break;
			case 235: key = 47; break;
			case 236: key = 76; break;
			case 237: key = 81; break;
			case 238: key = 105; break;
			case 239: key = 102; break;
			case 240: key = 141; break;
			case 241: key = 86; break;
			case 242: key = 56; break;
			case 243: key = 243; break;
			case 244: key = 220; break;
			case 245: key = 57; break;
			case 246: key = 69; break;
			case 247: key = 84; break;
			case 248: key = 167; break;
			case 249: key = 230; break;
			case 250: key = 144; break;
			case 251: key = 27; break;
			case 252: key = 25; break;
			case 253: key = 133; break;
			case 254: key = 70; break;
			default: key = 227; break;
			}
			// The call argument supplies two starting keys: its low byte for even positions and
			// its second byte for odd positions, each minus the base key and wrapped into 0 to
			// 255. Example: call -19908 masks to 45628 = 0xB23C, giving bytes 60 and 178; with a
			// base key of 100, the even key is 60 - 100 + 256 = 216 and the odd key is 78.
			int evenKey = (call & 0xFF) - key;
			if (evenKey < 0)
				evenKey += 256;
			int oddKey = ((call & 0xFFFF) >>> 8) - key;
			if (oddKey < 0)
				oddKey += 256;
			// Even and odd positions form two separate chains: each character is XORed with its
			// chain's key, then that key is rotated right by three bits within a byte and XORed
			// with the character just produced. Each output therefore depends on all earlier ones
			// in its chain. Example: key 216 rotates to 27 before that XOR.
			for (int index = 0; index < buffer.length; index++)
			{
				if (index % 2 == 0)
				{
					buffer[index] = (char) (buffer[index] ^ evenKey);
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ buffer[index]) & 0xFF;
				}
				else
				{
					buffer[index] = (char) (buffer[index] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ buffer[index]) & 0xFF;
				}
			}
			// Interned and stored, so later calls for the slot return the same string without
			// decoding again.
			decodedCache[k] = new String(buffer).intern();
		}
		return decodedCache[k];
	}
}
