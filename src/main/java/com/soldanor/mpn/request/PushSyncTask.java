/*
 * Runs one subscription request for a device as a task. syncSubscription acquires a store handle
 * keyed by the request type, calls the matching Dispatcher operation, checks for timeout, renews
 * the handle and delivers the result to the Session2 context. It then enqueues follow-up commands
 * chosen by request type, and acquires, attaches and renews a separate handle for each item the
 * context holds, catching each item's failures inside the loop. Exceptions on the main path abort
 * the handle and are reported to the context as setFailure, fail or abort, and a finally block
 * logs whether the run reached its end. Log text comes from a string table unpacked once at class
 * load and decoded lazily by decode.
 */
package com.soldanor.mpn.request;

import com.soldanor.common.tasks.Task;
import com.soldanor.common.ErrorCode;
import com.soldanor.mpn.SubscribeCommand;
import com.soldanor.mpn.UnsubscribeCommand;
import com.soldanor.mpn.RefreshCommand;
import com.soldanor.mpn.ReconfigureCommand;
import com.soldanor.mpn.ItemCommand;
import com.soldanor.mpn.client.MpnException;
import com.soldanor.mpn.json.errors.ConnectionError;
import com.soldanor.mpndb.DatabaseConfig;
import com.soldanor.mpndb.MpnDbException;
import com.soldanor.mpndb.ActiveFlagged;
import com.soldanor.interfaces.RequestException;
import com.soldanor.interfaces.ServiceException;
import com.soldanor.interfaces.RequestResult;
import com.soldanor.interfaces.UpdateResult;
import com.soldanor.interfaces.ItemListResult;
import com.soldanor.interfaces.SubscriptionInfo;

import java.util.Iterator;

class PushSyncTask extends Task {
	
	/**
	 * True when assertions are off for the Dispatcher class (not this one); set at the end of the
	 * static block and used to skip the null checks on data after delivery.
	 */
	static final boolean assertionsDisabled;
	
	/**
	 * The subscription context.
	 */
	final Session2 context;
	
	/**
	 * The device the request is about.
	 */
	final String subject;
	
	/**
	 * The request to process.
	 */	
	final SubscriptionInfo request;
	
	/**
	 * Whether the activation is coalescing.
	 */	
	final boolean coalescing;

	/**
	 * The owning synchronization manager.
	 */	
	final Dispatcher manager;
	
	/**
	 * The 23 strings unpacked by the static block, still keyed; decode turns one into readable
	 * text on first use.
	 */
	private static final String[] ENCODED;
	
	/**
	 * Cache parallel to ENCODED: a null slot means that index has not been decoded yet, and decode
	 * fills it so later calls return the same interned string.
	 */
	private static final String[] DECODED;
	
	static {
		
		// Fixed at 23 slots; the loop writes one slot per segment, so the segments of both packed
		// literals must total at most 23.
		String[] strings= new String[23];
		int count= 0;
		String packed= "";
		int packedLength= packed.length();
		int segmentLength= 19;
		// Starts at -1 because every pass first advances one position; on the first pass that
		// lands on 0, later passes step over the length character.
		int position= -1;
		// Mixed into every character's mask; 119 serves the first literal and 45 the second.
		int key= 119;
		// Stays false while the first literal is read; set when switching so the loop stops after
		// the second literal runs out.
		boolean lastChunk= false;
		
		// each packed literal holds segments separated by length characters; every character is XOR-masked
		while(true) {
			
			position++;
			
			// Takes segmentLength characters from position; the first segment of the first literal
			// is 19 characters, read from index 0.
			char[] chars= packed.substring(position, position + segmentLength).toCharArray();
			
			int n= 0;
			
			do {
				
				int mask;
				
				// The mask repeats with period 7 over the character's index within its segment,
				// restarting at 0 for each segment.
				switch(n % 7) {
					case 0:
						mask= 106;
						break;
					case 1:
						mask= 117;
						break;
					case 2:
						mask= 87;
						break;
					case 3:
						mask= 75;
						break;
					case 4:
						mask= 73;
						break;
					case 5:
						mask= 23;
						break;
					default:
						mask= 110;
						break;
				}
				
				// Each character is XORed with key ^ mask; for the first literal at n = 0 that is
				// 119 ^ 106 = 29.
				chars[n]= (char)(chars[n] ^ (key ^ mask));
				
				n++;
			}
			while(n < chars.length);
			
			// Interned so equal strings share one instance.
			strings[count++]= new String(chars).intern();
			
			// Moves position onto the character after the segment; a 19-character segment read
			// from 0 leaves position at 19.
			position+= segmentLength;
			
			if(position < packedLength) {
				
				// The character's code value is the length of the next segment, which the next
				// pass reads starting one position later.
				segmentLength= packed.charAt(position);
				
				continue;
			}
			
			if(lastChunk) {
				
				break;
			}
			
			// Switches to the second literal with its own first segment length and key, restarting
			// position at -1.
			packed= "";
			packedLength= packed.length();
			segmentLength= 14;
			position= -1;
			key= 45;
			lastChunk= true;
		}
		
		ENCODED= strings;
		DECODED= new String[23];
		
		// Computed last, after both string arrays are set.
		assertionsDisabled= !Dispatcher.class.desiredAssertionStatus();
	}
	
	/**
	 * Only captures its arguments; nothing is checked or started until syncSubscription runs.
	 */
	PushSyncTask(Dispatcher manager, Session2 context, SubscriptionInfo request, String subject, boolean coalescing) {
		
		this.manager= manager;
		this.context= context;
		this.request= request;
		this.subject= subject;
		this.coalescing= coalescing;
	}

	/**
	 * Order matters: the operation runs first, then the timeout check, then renew and deliver, so
	 * a request that timed out is neither renewed nor delivered. Follow-up commands are enqueued
	 * only after delivery.
	 */
	public void syncSubscription() {
			
		// Stays null until acquire returns, so a catch block reached because acquire threw passes
		// null to abort.
		ActiveFlagged session= null;
		
		// Set only as the last step of the try block; the finally block picks its log message from
		// it.
		boolean completed= false;
	
		try {
			
			this.context.log.info(decode(21507, 7335) + this.context.getName() + decode(21504, -30633) + this.context.getType() + decode(21519, -20387));
			
			// The handle is keyed by the request type's enum name.
			session= Dispatcher.getStore(this.manager).acquire(this.context.getType().name());
							
			// Left null for Refresh, DiscardSession and unlisted types, so deliver then receives
			// null.
			Object data= null;
			
			switch(this.context.getType()) {
				
				default:
					break;
				
				case Subscribe:
		
					// A non-null key that differs from the previous key resumes a session, and the
					// result carries the resumed id and sequence with coalescing false. A null key
					// or an equal key opens a new one: key "a" with previous "b" resumes, key "a"
					// with previous "a" opens with sequence 0.
					if(request.getKey() != null && !request.getKey().equals(request.getPreviousKey())) {
						
						SessionInfo result= Dispatcher.resumeSession(this.manager, session, this.subject, this.context);
						
						data= new SubscribeResult(result.id, false, result.sequence);
						
						break;
					}
					
					Dispatcher.openSession(this.manager, session, this.subject, this.context);
					
					data= new SubscribeResult(this.subject, this.coalescing, 0);
					
					break;
					
				case Refresh:
					
					Dispatcher.refresh(this.manager, session, this.subject, this.context);
					
					break;
					
				case RefreshChanges:
					
					// RefreshChanges and GetSnapshot call the same fetchSome and differ only in
					// its boolean argument, false here and true below.
					data= Dispatcher.fetchSome(this.manager, session, this.subject, this.coalescing, false, this.context);
					
					break;
					
				case GetSnapshot:
					
					data= Dispatcher.fetchSome(this.manager, session, this.subject, this.coalescing, true, this.context);
					
					break;
					
				case GetFields:
					
					data= Dispatcher.fetchFields(this.manager, session, this.subject, this.context);
					
					break;
					
				case GetMeta:
					
					data= Dispatcher.fetchMeta(this.manager, session, this.subject, this.context);

					break;

				case GetAll:
					
					data= Dispatcher.fetchAll(this.manager, session, this.subject, this.context);
					
					break;

				case OpenSession:
					
					data= Dispatcher.createSession(this.manager, session, this.subject, this.context);
					
					break;

				case DiscardSession:
					
					Dispatcher.discardSession(this.manager, session, this.subject, this.context);
							
					break;
			}
			
			// A timeout is detected only after the operation has run; the RequestException carries
			// INTERNAL_ERROR, so its catch block aborts the handle but does not call setFailure.
			if(this.context.getStatus() == RequestState.TimedOut) {
				
				throw new RequestException(decode(21511, -22501) + this.context.getName() + decode(21532, -704), ErrorCode.INTERNAL_ERROR);
			}

			// Reached only when the operation succeeded and the request has not timed out.
			Dispatcher.getStore(this.manager).renew(session);
			
			// data must be a RequestResult or null; a failing cast is caught as a RuntimeException
			// and ends in context.abort.
			this.context.deliver((RequestResult) data);
			
			// GetFields, GetAll and OpenSession fall to default and enqueue nothing.
			switch(this.context.getType()) {
				
			case Subscribe:
				
				// This null check runs only when assertions are enabled; otherwise a null data
				// fails on the cast below.
				if(!assertionsDisabled && data == null) {
					
					throw new AssertionError();
				}
				
				
				// The id is the resumed session's id or, for a new session, the subject.
				Dispatcher.getQueue(this.manager).enqueue(new SubscribeCommand(((SubscribeResult)data).id));
				
				
				break;
				
			case Refresh:
				
				
				Dispatcher.getQueue(this.manager).enqueue(new UnsubscribeCommand(this.subject));
					
				
				break;
				
			case RefreshChanges:
				
				if(!assertionsDisabled && data == null) {
					
					throw new AssertionError();
				}
				
				String key= this.context.getConfig().getName();
				
				UpdateResult updateResult= (UpdateResult)data;
				
				// ReconfigureCommand is chosen when the config has a name or the update reports a
				// change; only a null name with changed false yields a RefreshCommand.
				if(key != null || updateResult.changed) {
					
					
					Dispatcher.getQueue(this.manager).enqueue(new ReconfigureCommand(this.subject, updateResult.value));
					
					
					// Leaving here skips the RefreshCommand below.
					break;
				}
				
				
				Dispatcher.getQueue(this.manager).enqueue(new RefreshCommand(this.subject, updateResult.value));
				
				
				break;
				
			case GetSnapshot:

				if(!assertionsDisabled && data == null) {
						
					throw new AssertionError();
				}
				
				
				
				// GetSnapshot always enqueues a ReconfigureCommand, whatever the update reports.
				Dispatcher.getQueue(this.manager).enqueue(new ReconfigureCommand(this.subject, ((UpdateResult)data).value));
				
				
				break;
				
			case GetMeta:
				
				if(!assertionsDisabled && data == null) {
					
					throw new AssertionError();
				}
				
				// One ItemCommand per listed item, in iteration order; an empty list enqueues
				// nothing.
				Iterator<String> iterator= ((ItemListResult)data).items.iterator();
				
				while(iterator.hasNext()) {
					
					String item= iterator.next();
					
					
					Dispatcher.getQueue(this.manager).enqueue(new ItemCommand(this.subject, item));
					
				}
					
				break;
				
			case DiscardSession:
				
				// The config name is passed as the command value even when it is null.
				String subscriptionKey= this.context.getConfig().getName();
				
				
				Dispatcher.getQueue(this.manager).enqueue(new ReconfigureCommand(this.subject, subscriptionKey));
				
				
				break;
				
			default:
						
				break;
			}
			
			// Items are handled after the follow-up commands, each with its own handle keyed by
			// the item kind's name.
			Iterator<Item> iterator3= this.context.getItems().iterator();

			ActiveFlagged pendingActive;
			Item command;
			
			while(iterator3.hasNext()) {
				
				command= iterator3.next();

				// Reset every pass so a failed acquire aborts null rather than the previous item's
				// handle.
				pendingActive= null;
				
				try {
					
					pendingActive= Dispatcher.getStore(this.manager).acquire(command.getKind().name());

					Dispatcher.getQueue(this.manager).attach(pendingActive, command);

					// Renewed only when attach returned normally; a failure in attach leads to
					// abort instead.
					Dispatcher.getStore(this.manager).renew(pendingActive);
				}
				
				catch(DatabaseConfig e) {
					
				}
					
				catch(MpnDbException e) {
					
					// A database failure is logged and this item's handle aborted; the loop goes
					// on with the next item.
					this.context.log.error(decode(21517, -17239) + this.context.getName(), e);
					
					try {
						
						// Abort failures are swallowed so they cannot stop the remaining items.
						Dispatcher.getStore(this.manager).abort(pendingActive);
					}
					
					catch(Throwable ie) {
						// rollback failures are ignored
					}
				}
										
				catch(MpnException e) {
							
					this.context.log.error(decode(21509, -6951) + this.context.getName(), e);
					
					try {
						
						Dispatcher.getStore(this.manager).abort(pendingActive);
					}
					
					catch(Throwable ie) {
						// rollback failures are ignored
					}
				}
				
				catch(RuntimeException e) {
					
					// Runtime exceptions are logged at debug level only, then handled like the
					// other item failures.
					this.context.log.debug(decode(21510, -2110) + this.context.getName() + decode(21529, 17425) + e.getMessage(), e);
					
					try {
						
						Dispatcher.getStore(this.manager).abort(pendingActive);
					}
					
					catch(Throwable ie) {
						// rollback failures are ignored
					}
				}
				
				catch(Error e) {
					
					this.context.log.debug(decode(21534, 13913) + this.context.getName() + decode(21528, -9442) + e.getMessage(), e);
					
					try {
						
						Dispatcher.getStore(this.manager).abort(pendingActive);
					}

					catch(Throwable ie) {
						// rollback failures are ignored
					}
				}
			}
			
			// Item failures caught in the loop above do not prevent this flag from being set.
			completed= true;
		}
			
		catch(DatabaseConfig e) {
					
		}
			
		catch(RequestException e) {
			
			// RequestException covers the timeout thrown above as well as errors raised by the
			// operations.
			this.context.log.error(decode(21506, 25988) + this.context.getName(), e);
				
			try {
				
				Dispatcher.getStore(this.manager).abort(session);
			}
				
			catch(Throwable e2) {
				// rollback failures are ignored
			}
					
			// INTERNAL_ERROR, the code used for timeouts, is logged and aborted but not recorded
			// on the context; any other code is passed to setFailure.
			if(e.getCode() != ErrorCode.INTERNAL_ERROR) {
						
				this.context.setFailure(e);
			}
		}
			
		catch(ServiceException e) {
							
			this.context.log.error(decode(21505, 1516) + this.context.getName(), e);
				
			try {
				
				Dispatcher.getStore(this.manager).abort(session);
			}
				
			catch(Throwable e2) {
				// rollback failures are ignored
			}
				
			// The ServiceException reaches the context unchanged.
			this.context.fail(e);
		}
			
		catch(MpnDbException e) {
							
			this.context.log.error(decode(21518, 8509) + this.context.getName(), e);
				
			try {
				
				Dispatcher.getStore(this.manager).abort(session);
			}
				
			catch(Throwable e2) {
				// rollback failures are ignored
			}
				
			// The database exception is replaced by a new ServiceException, so the context sees a
			// service failure rather than the database error.
			ServiceException failure= new ServiceException(decode(21515, 25083));
			
			this.context.fail(failure);
		}
		
		catch(ConnectionError e) {
			
			// Logged at warn level without a stack trace; the context receives only the message
			// text.
			this.context.log.warn(decode(21516, 13545) + this.context.getName() + decode(21528, -9442) + e.getMessage());
			
			try {
				
				Dispatcher.getStore(this.manager).abort(session);
			}
				
			catch(Throwable e2) {
				// rollback failures are ignored
			}
			
			this.context.fail(e.getMessage());
		}
		
		catch(RuntimeException e) {
			
			this.context.log.debug(decode(21513, 31707) + this.context.getName() + decode(21528, -9442) + e.getMessage(), e);
			
			try {
				
				Dispatcher.getStore(this.manager).abort(session);
			}
				
			catch(Throwable e2) {
				// rollback failures are ignored
			}
			
			// Unlike checked failures, runtime exceptions end in context.abort rather than fail.
			this.context.abort(e);
		}
		
		catch(Error e) {
			
			this.context.log.debug(decode(21530, 27466) + this.context.getName() + decode(21528, -9442) + e.getMessage(), e);
			
			try {
				
				Dispatcher.getStore(this.manager).abort(session);
			}
				
			catch(Throwable e2) {
				// rollback failures are ignored
			}
			
			// The Error is handed to context.abort and not rethrown.
			this.context.abort(e);
		}
		
		finally {
			
			// normal completion and every other exit are logged with different messages
			if(completed) {
				
				// getStatus here reflects whatever deliver or a catch block set before the finally
				// block ran.
				this.context.log.error(decode(21512, 22606) + this.context.getName() + decode(21531, 1375) + this.context.getType() + decode(21508, 17196) + this.context.getStatus());
			}
			
			else {
				
				this.context.log.error(decode(21514, 12270) + this.context.getName() + decode(21531, 1375) + this.context.getType() + decode(21535, -27087) + this.context.getStatus());
			}
		}
	}
	
	/**
	 * Decodes one of the packed strings, caching the result.
	 */
	private static String decode(int id, int key) {
		
		// The id is XORed with 0x540a and cut to 16 bits: 21507 (0x5403) gives index 9 and 21504
		// (0x5400) gives 10; an id yielding 23 or more would fall outside both arrays.
		int index= (id ^ 0x540a) & 0xffff;
		
		// Only the first call for an index decodes; threads racing on an empty slot compute and
		// store the same interned string.
		if(DECODED[index] == null) {
			
			char[] chars= ENCODED[index].toCharArray();
			
			int seed;
			
			// The low byte of the first stored character selects one of 256 seeds.
			switch(chars[0] & 0xff) {
				case 0: seed= 248; break;
				case 1: seed= 97; break;
				case 2: seed= 86; break;
				case 3: seed= 19; break;
				case 4: seed= 171; break;
				case 5: seed= 42; break;
				case 6: seed= 58; break;
				case 7: seed= 184; break;
				case 8: seed= 37; break;
				case 9: seed= 151; break;
				case 10: seed= 56; break;
				case 11: seed= 179; break;
				case 12: seed= 39; break;
				case 13: seed= 94; break;
				case 14: seed= 222; break;
				case 15: seed= 15; break;
				case 16: seed= 81; break;
				case 17: seed= 255; break;
				case 18: seed= 77; break;
				case 19: seed= 114; break;
				case 20: seed= 22; break;
				case 21: seed= 175; break;
				case 22: seed= 34; break;
				case 23: seed= 95; break;
				case 24: seed= 239; break;
				case 25: seed= 218; break;
				case 26: seed= 52; break;
				case 27: seed= 186; break;
				case 28: seed= 72; break;
				case 29: seed= 154; break;
				case 30: seed= 231; break;
				case 31: seed= 142; break;
				case 32: seed= 93; break;
				case 33: seed= 205; break;
				case 34: seed= 145; break;
				case 35: seed= 208; break;
				case 36: seed= 50; break;
				case 37: seed= 144; break;
				case 38: seed= 200; break;
				case 39: seed= 24; break;
				case 40: seed= 202; break;
				case 41: seed= 113; break;
				case 42: seed= 54; break;
				case 43: seed= 9; break;
				case 44: seed= 192; break;
				case 45: seed= 230; break;
				case 46: seed= 253; break;
				case 47: seed= 172; break;
				case 48: seed= 18; break;
				case 49: seed= 12; break;
				case 50: seed= 35; break;
				case 51: seed= 197; break;
				case 52: seed= 150; break;
				case 53: seed= 242; break;
				case 54: seed= 55; break;
				case 55: seed= 53; break;
				case 56: seed= 75; break;
				case 57: seed= 0; break;
				case 58: seed= 29; break;
				case 59: seed= 223; break;
				case 60: seed= 160; break;
				case 61: seed= 87; break;
				case 62: seed= 88; break;
				case 63: seed= 163; break;
				case 64: seed= 43; break;
				case 65: seed= 245; break;
				case 66: seed= 25; break;
				case 67: seed= 147; break;
				case 68: seed= 44; break;
				case 69: seed= 83; break;
				case 70: seed= 227; break;
				case 71: seed= 110; break;
				case 72: seed= 102; break;
				case 73: seed= 133; break;
				case 74: seed= 134; break;
				case 75: seed= 244; break;
				case 76: seed= 229; break;
				case 77: seed= 232; break;
				case 78: seed= 66; break;
				case 79: seed= 213; break;
				case 80: seed= 5; break;
				case 81: seed= 241; break;
				case 82: seed= 165; break;
				case 83: seed= 185; break;
				case 84: seed= 204; break;
				case 85: seed= 84; break;
				case 86: seed= 136; break;
				case 87: seed= 118; break;
				case 88: seed= 210; break;
				case 89: seed= 16; break;
				case 90: seed= 224; break;
				case 91: seed= 233; break;
				case 92: seed= 161; break;
				case 93: seed= 140; break;
				case 94: seed= 170; break;
				case 95: seed= 153; break;
				case 96: seed= 212; break;
				case 97: seed= 215; break;
				case 98: seed= 139; break;
				case 99: seed= 249; break;
				case 100: seed= 103; break;
				case 101: seed= 189; break;
				case 102: seed= 63; break;
				case 103: seed= 182; break;
				case 104: seed= 246; break;
				case 105: seed= 191; break;
				case 106: seed= 155; break;
				case 107: seed= 157; break;
				case 108: seed= 199; break;
				case 109: seed= 127; break;
				case 110: seed= 73; break;
				case 111: seed= 47; break;
				case 112: seed= 130; break;
				case 113: seed= 8; break;
				case 114: seed= 92; break;
				case 115: seed= 240; break;
				case 116: seed= 27; break;
				case 117: seed= 173; break;
				case 118: seed= 21; break;
				case 119: seed= 188; break;
				case 120: seed= 7; break;
				case 121: seed= 143; break;
				case 122: seed= 177; break;
				case 123: seed= 26; break;
				case 124: seed= 28; break;
				case 125: seed= 207; break;
				case 126: seed= 214; break;
				case 127: seed= 82; break;
				case 128: seed= 250; break;
				case 129: seed= 174; break;
				case 130: seed= 216; break;
				case 131: seed= 132; break;
				case 132: seed= 146; break;
				case 133: seed= 167; break;
				case 134: seed= 45; break;
				case 135: seed= 60; break;
				case 136: seed= 129; break;
				case 137: seed= 122; break;
				case 138: seed= 78; break;
				case 139: seed= 234; break;
				case 140: seed= 209; break;
				case 141: seed= 85; break;
				case 142: seed= 112; break;
				case 143: seed= 181; break;
				case 144: seed= 17; break;
				case 145: seed= 178; break;
				case 146: seed= 128; break;
				case 147: seed= 135; break;
				case 148: seed= 193; break;
				case 149: seed= 162; break;
				case 150: seed= 190; break;
				case 151: seed= 61; break;
				case 152: seed= 98; break;
				case 153: seed= 104; break;
				case 154: seed= 164; break;
				case 155: seed= 1; break;
				case 156: seed= 11; break;
				case 157: seed= 141; break;
				case 158: seed= 120; break;
				case 159: seed= 13; break;
				case 160: seed= 51; break;
				case 161: seed= 48; break;
				case 162: seed= 247; break;
				case 163: seed= 166; break;
				case 164: seed= 221; break;
				case 165: seed= 76; break;
				case 166: seed= 101; break;
				case 167: seed= 2; break;
				case 168: seed= 187; break;
				case 169: seed= 100; break;
				case 170: seed= 41; break;
				case 171: seed= 235; break;
				case 172: seed= 196; break;
				case 173: seed= 65; break;
				case 174: seed= 90; break;
				case 175: seed= 64; break;
				case 176: seed= 49; break;
				case 177: seed= 195; break;
				case 178: seed= 79; break;
				case 179: seed= 252; break;
				case 180: seed= 152; break;
				case 181: seed= 117; break;
				case 182: seed= 131; break;
				case 183: seed= 158; break;
				case 184: seed= 67; break;
				case 185: seed= 46; break;
				case 186: seed= 4; break;
				case 187: seed= 119; break;
				case 188: seed= 211; break;
				case 189: seed= 31; break;
				case 190: seed= 68; break;
				case 191: seed= 124; break;
				case 192: seed= 123; break;
				case 193: seed= 169; break;
				case 194: seed= 38; break;
				case 195: seed= 116; break;
				case 196: seed= 36; break;
				case 197: seed= 10; break;
				case 198: seed= 23; break;
				case 199: seed= 126; break;
				case 200: seed= 254; break;
				case 201: seed= 108; break;
				case 202: seed= 251; break;
				case 203: seed= 238; break;
				case 204: seed= 74; break;
				case 205: seed= 105; break;
				case 206: seed= 62; break;
				case 207: seed= 219; break;
				case 208: seed= 20; break;
				case 209: seed= 3; break;
				case 210: seed= 32; break;
				case 211: seed= 194; break;
				case 212: seed= 69; break;
				case 213: seed= 138; break;
				case 214: seed= 201; break;
				case 215: seed= 137; break;
				case 216: seed= 6; break;
				case 217: seed= 168; break;
				case 218: seed= 228; break;
				case 219: seed= 70; break;
				case 220: seed= 99; break;
				case 221: seed= 89; break;
				case 222: seed= 71; break;
				case 223: seed= 80; break;
				case 224: seed= 109; break;
				case 225: seed= 59; break;
				case 226: seed= 226; break;
				case 227: seed= 203; break;
				case 228: seed= 115; break;
				case 229: seed= 121; break;
				case 230: seed= 107; break;
				case 231: seed= 96; break;
				case 232: seed= 159; break;
				case 233: seed= 40; break;
				case 234: seed= 14; break;
				case 235: seed= 33; break;
				case 236: seed= 220; break;
				case 237: seed= 106; break;
				case 238: seed= 125; break;
				case 239: seed= 217; break;
				case 240: seed= 111; break;
				case 241: seed= 206; break;
				case 242: seed= 243; break;
				case 243: seed= 149; break;
				case 244: seed= 176; break;
				case 245: seed= 236; break;
				case 246: seed= 198; break;
				case 247: seed= 183; break;
				case 248: seed= 156; break;
				case 249: seed= 91; break;
				case 250: seed= 237; break;
				case 251: seed= 180; break;
				case 252: seed= 225; break;
				case 253: seed= 30; break;
				case 254: seed= 57; break;
				default: seed= 148; break;
			}
			
			// The low byte of key minus the seed, wrapped into 0..255; with low byte 167 and seed
			// 200 the result is 167 - 200 + 256 = 223.
			int even= (key & 0xff) - seed;
			
			if(even < 0) {
				
				even+= 256;
			}
			
			// The 16-bit mask turns a negative key into a positive one: -30633 becomes 34903
			// (0x8857), whose high byte is 136.
			int odd= ((key & 0xffff) >>> 8) - seed;
			
			if(odd < 0) {
				
				odd+= 256;
			}
			
			// even and odd positions use separate keys, each rotated and mixed with the decoded char
			for(int n= 0; n < chars.length; n++) {
				
				// Each position XORs its character with its parity's key, then rotates that key
				// right by 3 within 8 bits and mixes in the decoded character, so every character
				// depends on the earlier characters of the same parity; a key of 1 rotates to 32
				// before the mix.
				if(n % 2 == 0) {
					
					chars[n]= (char)(chars[n] ^ even);
					
					even= ((even >>> 3 | even << 5) ^ chars[n]) & 0xff;
				}
				
				else {
					
					chars[n]= (char)(chars[n] ^ odd);
					
					odd= ((odd >>> 3 | odd << 5) ^ chars[n]) & 0xff;
				}
			}
			
			// Interned and cached so later calls for this index skip decoding.
			DECODED[index]= new String(chars).intern();
		}
		
		return DECODED[index];
	}
}
