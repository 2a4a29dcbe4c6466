/*
 * Runs one pass of clearing subscriptions for an application's item list as a pooled task, then
 * decides whether the application's running flag is cleared. execute calls
 * MpnManager.clearSubscriptions with the owner's application and settings. A false result puts
 * this same instance back on the application's scheduler instead of finishing. Exceptions from
 * that call are caught by type and not rethrown, and a finally block picks a cleanup path from
 * three local flags plus whether HandlerRegistry returned init entries. Every log text comes from
 * a packed table that the static initializer unpacks once and decryptString decodes lazily into a
 * 14-slot cache.
 */
package com.soldanor.mpn;

import com.soldanor.pool.core.Task;
import com.soldanor.init.InitEntry;
import com.soldanor.mpn.json.errors.ConnectionError;
import com.soldanor.mpn.client.MpnException;
import com.soldanor.mpndb.MpnDbException;
import com.soldanor.mpndb.DatabaseConfig;

import java.util.List;

class RegistrationTask2 extends Task {
  /**
   * Passed unchanged to clearSubscriptions on every run, including runs after rescheduling; the
   * constructor keeps the caller's reference rather than a copy, so later changes the caller makes
   * to the list are seen by the next run.
   */
  final List items;
  /**
   * Supplies the application key used for clearSubscriptions, the scheduler, the scheduled-task
   * check and the running flag, and supplies the settings passed to clearSubscriptions.
   */
  final MpnContext owner;

  /**
   * Stores both arguments as given with no null check, so a null owner fails only once execute
   * reads its fields.
   */
  RegistrationTask2(MpnContext owner, List items) {
    this.owner = owner;
    this.items = items;
  }

  public void execute() {
    // Set only when clearSubscriptions returns false and the task has been handed back to the
    // scheduler; it makes the finally block skip every step that touches the running flag.
    boolean rescheduled = false;
    // Only whether this array is null matters: through guard it decides whether each cleanup step
    // ends the labeled block or falls through to the next one.
    InitEntry[] entries = HandlerRegistry.entries();
    // Marks a run treated as handled: a normal finish, rescheduled or not, or a ConnectionError;
    // with init entries present and a task still scheduled, it stops cleanup before the flag is
    // cleared.
    boolean done = false;
    // true only when processing finished without an exception
    boolean completed = false;

    // Written before any work, so rescheduled runs log this line again each time they execute.
    MpnManager.logger().info(decryptString(23335, -6545));
    InitEntry[] guard = entries;

    try {
      // A false result reschedules this same instance, which will call clearSubscriptions again
      // later with the same items and settings.
      if(!MpnManager.clearSubscriptions(this.owner.application, this.items, this.owner.settings)) {
        MpnManager.scheduler(this.owner.application).schedule(this);
        rescheduled = true;
      }

      // Reached on both the normal and the rescheduled path, so completed alone does not say the
      // work is finished; rescheduled tells the two apart.
      done = true;
      completed = true;
    } catch (DatabaseConfig e) {
      // swallowed; the cleanup below still runs
    } catch (MpnDbException e) {
      // Logged with the stack trace and swallowed; done stays false, so cleanup always clears the
      // running flag for this run.
      MpnManager.logger().warn(decryptString(23331, -31546), e);
    } catch (MpnException e) {
      MpnManager.logger().warn(decryptString(23333, 19443), e);
    } catch (ConnectionError e) {
      // A connection failure is logged at info level with only its message and still sets done, so
      // cleanup treats it like a finished run, while completed stays false and selects the failure
      // variants of the log texts.
      MpnManager.logger().info(decryptString(23338, 10877) + e.getMessage());
      done = true;
    } catch (RuntimeException e) {
      // Logged with the stack trace and swallowed like the Error case below, so the pool thread is
      // not ended by this task.
      MpnManager.logger().error(decryptString(23337, -28156) + e.getMessage(), e);
    } catch (Error e) {
      MpnManager.logger().error(decryptString(23334, -13282) + e.getMessage(), e);
    } finally {
      // Worked cases with init entries present: a normal run with nothing scheduled logs at info
      // and clears the flag; the same run while a task is scheduled takes the done step and only
      // logs at debug, so the flag stays set; a failed run with a task scheduled reaches the third
      // step and clears it. With no entries every step runs in turn, so the flag is cleared and
      // the final info line is also written.
      try {
        // each step ends the cleanup only when init entries are present
        cleanup: {
          // A rescheduled run jumps straight to the final info line, leaving the running flag set
          // while the task waits to run again.
          if(!rescheduled) {
            // Checked before done: when nothing is scheduled for the application, the flag is
            // cleared whatever the outcome.
            if(!MpnManager.isTaskScheduled(this.owner.application)) {
              MpnManager.logger().info(completed ? decryptString(23332, 19233) : decryptString(23339, 25192));
              MpnManager.runningFlag(this.owner.application).set(false);
              if(guard != null) {
                break cleanup;
              }
            }

            // Only reached while a task is still scheduled for the application (or with no init
            // entries); a handled run then leaves the flag as it is.
            if(done) {
              MpnManager.logger().debug(completed ? decryptString(23341, -9969) : decryptString(23342, 1502));
              if(guard != null) {
                break cleanup;
              }
            }

            // Reached by runs that failed with something other than ConnectionError while a task
            // is scheduled, so every failed, non-rescheduled run ends with the flag cleared.
            MpnManager.runningFlag(this.owner.application).set(false);
            MpnManager.logger().debug(completed ? decryptString(23340, -20491) : decryptString(23336, 5933));
            if(guard != null) {
              break cleanup;
            }
          }

          // Reached on the rescheduled path, or after every earlier step when there are no init
          // entries.
          MpnManager.logger().info(completed ? decryptString(23330, -16452) : decryptString(23343, -15289));
        }
      } catch (DatabaseConfig e) {
        // DatabaseConfig must be unchecked since execute declares nothing, so one thrown by the
        // cleanup calls leaves execute through this rethrow, unlike the one swallowed in the main
        // block.
        throw passThrough(e);
      }
    }
  }

  /**
   * Returns its argument unchanged, which lets the catch above write throw with a call expression.
   */
  private static DatabaseConfig passThrough(DatabaseConfig error) {
    return error;
  }


  
  /**
   * Filled once by the static initializer and indexed 0 to 13 by decryptString, which still
   * applies a second keyed pass before an entry is readable.
   */
  private static final String[] encryptedStrings;

  // Unpacks the string table; each block is XOR-decoded with its own key.
  static {
    // Fourteen slots, one for each name decryptString maps to an index.
    String[] decoded = new String[14];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    // Length of the first chunk; each later chunk length is read from the char stored just before
    // that chunk.
    char chunkLength = '\u0012';
    int position = -1;
    int key = 71;
    boolean lastBlock = false;

    while(true) {
      // Steps past the length char; on the first pass it moves position from -1 to 0.
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      int index = 0;

      do {
        int mask;
        // The mask repeats every 7 chars within a chunk and is XORed with the block key; with key
        // 71 at index 0 each char is XORed with 71 ^ 60 = 123.
        switch(index % 7) {
        case 0:
          mask = 60;
          break;
        case 1:
          mask = 13;
          break;
        case 2:
          mask = 35;
          break;
        case 3:
          mask = 52;
          break;
        case 4:
          mask = 100;
          break;
        case 5:
          mask = 34;
          break;
        default:
          mask = 14;
        }
        chars[index] = (char)(chars[index] ^ (key ^ mask));
        index++;
      } while(index < chars.length);

      // Entries are stored in chunk order, so count must end at 14 to fill the array.
      decoded[count++] = new String(chars).intern();
      // Position now sits on the char giving the next chunk's length, which the loop's increment
      // then skips.
      position += chunkLength;
      if(position < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }

      // Stops after the second block, so the switch below happens exactly once.
      if(lastBlock) {
        break;
      }

      // Starts the second block with its own first length and key.
      packed = "";
      packedLength = "".length();
      chunkLength = '\u0010';
      position = -1;
      key = 52;
      lastBlock = true;
    }

    encryptedStrings = decoded;
    // Created here so the cache exists before any call to decryptString.
    decryptCache = new String[14];
  }

  // Decodes the string table entry selected by name, caching the result.
  private static String decryptString(int name, int type) {
    // The 14 names used above, 23330 to 23343, share all bits above the lowest four with 0x5b2e,
    // so they map onto 0 to 13; for example 23335 ^ 0x5b2e = 9.
    int index = (name ^ 0x5b2e) & 0xffff;
    // Each slot is decoded once; later calls return the cached, interned string.
    if(decryptCache[index] == null) {
      char[] chars = encryptedStrings[index].toCharArray();
      int seed;
      // The low byte of the entry's first char selects the seed, with 255 taking the default;
      // reading chars[0] needs each entry to hold at least one char.
      switch(chars[0] & 255) {
      case 0:
        seed = 198;
        break;
      case 1:
        seed = 232;
        break;
      case 2:
        seed = 21;
        break;
      case 3:
        seed = 60;
        break;
      case 4:
        seed = 241;
        break;
      case 5:
        seed = 110;
        break;
      case 6:
        seed = 94;
        break;
      case 7:
        seed = 230;
        break;
      case 8:
        seed = 41;
        break;
      case 9:
        seed = 27;
        break;
      case 10:
        seed = 165;
        break;
      case 11:
        seed = 74;
        break;
      case 12:
        seed = 56;
        break;
      case 13:
        seed = 153;
        break;
      case 14:
        seed = 243;
        break;
      case 15:
        seed = 20;
        break;
      case 16:
        seed = 79;
        break;
      case 17:
        seed = 154;
        break;
      case 18:
        seed = 54;
        break;
      case 19:
        seed = 127;
        break;
      case 20:
        seed = 1;
        break;
      case 21:
        seed = 189;
        break;
      case 22:
        seed = 120;
        break;
      case 23:
        seed = 83;
        break;
      case 24:
        seed = 2;
        break;
      case 25:
        seed = 112;
        break;
      case 26:
        seed = 152;
        break;
      case 27:
        seed = 80;
        break;
      case 28:
        seed = 72;
        break;
      case 29:
        seed = 42;
        break;
      case 30:
        seed = 183;
        break;
      case 31:
        seed = 159;
        break;
      case 32:
        seed = 9;
        break;
      case 33:
        seed = 200;
        break;
      case 34:
        seed = 177;
        break;
      case 35:
        seed = 149;
        break;
      case 36:
        seed = 23;
        break;
      case 37:
        seed = 107;
        break;
      case 38:
        seed = 191;
        break;
      case 39:
        seed = 65;
        break;
      case 40:
        seed = 235;
        break;
      case 41:
        seed = 24;
        break;
      case 42:
        seed = 36;
        break;
      case 43:
        seed = 242;
        break;
      case 44:
        seed = 246;
        break;
      case 45:
        seed = 150;
        break;
      case 46:
        seed = 130;
        break;
      case 47:
        seed = 168;
        break;
      case 48:
        seed = 225;
        break;
      case 49:
        seed = 169;
        break;
      case 50:
        seed = 147;
        break;
      case 51:
        seed = 195;
        break;
      case 52:
        seed = 123;
        break;
      case 53:
        seed = 76;
        break;
      case 54:
        seed = 133;
        break;
      case 55:
        seed = 239;
        break;
      case 56:
        seed = 209;
        break;
      case 57:
        seed = 213;
        break;
      case 58:
        seed = 70;
        break;
      case 59:
        seed = 106;
        break;
      case 60:
        seed = 73;
        break;
      case 61:
        seed = 215;
        break;
      case 62:
        seed = 77;
        break;
      case 63:
        seed = 89;
        break;
      case 64:
        seed = 101;
        break;
      case 65:
        seed = 96;
        break;
      case 66:
        seed = 22;
        break;
      case 67:
        seed = 51;
        break;
      case 68:
        seed = 69;
        break;
      case 69:
        seed = 105;
        break;
      case 70:
        seed = 117;
        break;
      case 71:
        seed = 196;
        break;
      case 72:
        seed = 44;
        break;
      case 73:
        seed = 248;
        break;
      case 74:
        seed = 12;
        break;
      case 75:
        seed = 67;
        break;
      case 76:
        seed = 176;
        break;
      case 77:
        seed = 237;
        break;
      case 78:
        seed = 212;
        break;
      case 79:
        seed = 90;
        break;
      case 80:
        seed = 8;
        break;
      case 81:
        seed = 122;
        break;
      case 82:
        seed = 87;
        break;
      case 83:
        seed = 179;
        break;
      case 84:
        seed = 104;
        break;
      case 85:
        seed = 233;
        break;
      case 86:
        seed = 35;
        break;
      case 87:
        seed = 148;
        break;
      case 88:
        seed = 167;
        break;
      case 89:
        seed = 218;
        break;
      case 90:
        seed = 143;
        break;
      case 91:
        seed = 61;
        break;
      case 92:
        seed = 66;
        break;
      case 93:
        seed = 217;
        break;
      case 94:
        seed = 91;
        break;
      case 95:
        seed = 156;
        break;
      case 96:
        seed = 190;
        break;
      case 97:
        seed = 31;
        break;
      case 98:
        seed = 250;
        break;
      case 99:
        seed = 93;
        break;
      case 100:
        seed = 58;
        break;
      case 101:
        seed = 222;
        break;
      case 102:
        seed = 249;
        break;
      case 103:
        seed = 95;
        break;
      case 104:
        seed = 247;
        break;
      case 105:
        seed = 171;
        break;
      case 106:
        seed = 82;
        break;
      case 107:
        seed = 161;
        break;
      case 108:
        seed = 43;
        break;
      case 109:
        seed = 97;
        break;
      case 110:
        seed = 30;
        break;
      case 111:
        seed = 214;
        break;
      case 112:
        seed = 202;
        break;
      case 113:
        seed = 193;
        break;
      case 114:
        seed = 132;
        break;
      case 115:
        seed = 172;
        break;
      case 116:
        seed = 224;
        break;
      case 117:
        seed = 219;
        break;
      case 118:
        seed = 114;
        break;
      case 119:
        seed = 111;
        break;
      case 120:
        seed = 125;
        break;
      case 121:
        seed = 142;
        break;
      case 122:
        seed = 115;
        break;
      case 123:
        seed = 211;
        break;
      case 124:
        seed = 182;
        break;
      case 125:
        seed = 245;
        break;
      case 126:
        seed = 88;
        break;
      case 127:
        seed = 81;
        break;
      case 128:
        seed = 155;
        break;
      case 129:
        seed = 131;
        break;
      case 130:
        seed = 7;
        break;
      case 131:
        seed = 25;
        break;
      case 132:
        seed = 223;
        break;
      case 133:
        seed = 151;
        break;
      case 134:
        seed = 15;
        break;
      case 135:
        seed = 102;
        break;
      case 136:
        seed = 119;
        break;
      case 137:
        seed = 210;
        break;
      case 138:
        seed = 180;
        break;
      case 139:
        seed = 175;
        break;
      case 140:
        seed = 14;
        break;
      case 141:
        seed = 134;
        break;
      case 142:
        seed = 62;
        break;
      case 143:
        seed = 141;
        break;
      case 144:
        seed = 170;
        break;
      case 145:
        seed = 203;
        break;
      case 146:
        seed = 68;
        break;
      case 147:
        seed = 118;
        break;
      case 148:
        seed = 53;
        break;
      case 149:
        seed = 207;
        break;
      case 150:
        seed = 5;
        break;
      case 151:
        seed = 204;
        break;
      case 152:
        seed = 128;
        break;
      case 153:
        seed = 3;
        break;
      case 154:
        seed = 236;
        break;
      case 155:
        seed = 188;
        break;
      case 156:
        seed = 201;
        break;
      case 157:
        seed = 13;
        break;
      case 158:
        seed = 129;
        break;
      case 159:
        seed = 99;
        break;
      case 160:
        seed = 228;
        break;
      case 161:
        seed = 251;
        break;
      case 162:
        seed = 18;
        break;
      case 163:
        seed = 55;
        break;
      case 164:
        seed = 98;
        break;
      case 165:
        seed = 52;
        break;
      case 166:
        seed = 136;
        break;
      case 167:
        seed = 0;
        break;
      case 168:
        seed = 205;
        break;
      case 169:
        seed = 216;
        break;
      case 170:
        seed = 100;
        break;
      case 171:
        seed = 234;
        break;
      case 172:
        seed = 26;
        break;
      case 173:
        seed = 140;
        break;
      case 174:
        seed = 231;
        break;
      case 175:
        seed = 49;
        break;
      case 176:
        seed = 50;
        break;
      case 177:
        seed = 185;
        break;
      case 178:
        seed = 116;
        break;
      case 179:
        seed = 162;
        break;
      case 180:
        seed = 160;
        break;
      case 181:
        seed = 178;
        break;
      case 182:
        seed = 40;
        break;
      case 183:
        seed = 194;
        break;
      case 184:
        seed = 63;
        break;
      case 185:
        seed = 199;
        break;
      case 186:
        seed = 173;
        break;
      case 187:
        seed = 10;
        break;
      case 188:
        seed = 47;
        break;
      case 189:
        seed = 17;
        break;
      case 190:
        seed = 158;
        break;
      case 191:
        seed = 186;
        break;
      case 192:
        seed = 32;
        break;
      case 193:
        seed = 84;
        break;
      case 194:
        seed = 92;
        break;
      case 195:
        seed = 255;
        break;
      case 196:
        seed = 121;
        break;
      case 197:
        seed = 221;
        break;
      case 198:
        seed = 208;
        break;
      case 199:
        seed = 59;
        break;
      case 200:
        seed = 45;
        break;
      case 201:
        seed = 254;
        break;
      case 202:
        seed = 108;
        break;
      case 203:
        seed = 163;
        break;
      case 204:
        seed = 39;
        break;
      case 205:
        seed = 109;
        break;
      case 206:
        seed = 11;
        break;
      case 207:
        seed = 86;
        break;
      case 208:
        seed = 220;
        break;
      case 209:
        seed = 57;
        break;
      case 210:
        seed = 146;
        break;
      case 211:
        seed = 244;
        break;
      case 212:
        seed = 240;
        break;
      case 213:
        seed = 38;
        break;
      case 214:
        seed = 197;
        break;
      case 215:
        seed = 138;
        break;
      case 216:
        seed = 174;
        break;
      case 217:
        seed = 29;
        break;
      case 218:
        seed = 33;
        break;
      case 219:
        seed = 166;
        break;
      case 220:
        seed = 252;
        break;
      case 221:
        seed = 64;
        break;
      case 222:
        seed = 144;
        break;
      case 223:
        seed = 19;
        break;
      case 224:
        seed = 71;
        break;
      case 225:
        seed = 34;
        break;
      case 226:
        seed = 192;
        break;
      case 227:
        seed = 124;
        break;
      case 228:
        seed = 135;
        break;
      case 229:
        seed = 229;
        break;
      case 230:
        seed = 48;
        break;
      case 231:
        seed = 85;
        break;
      case 232:
        seed = 226;
        break;
      case 233:
        seed = 28;
        break;
      case 234:
        seed = 139;
        break;
      case 235:
        seed = 238;
        break;
      case 236:
        seed = 78;
        break;
      case 237:
        seed = 6;
        break;
      case 238:
        seed = 4;
        break;
      case 239:
        seed = 137;
        break;
      case 240:
        seed = 145;
        break;
      case 241:
        seed = 46;
        break;
      case 242:
        seed = 227;
        break;
      case 243:
        seed = 206;
        break;
      case 244:
        seed = 157;
        break;
      case 245:
        seed = 164;
        break;
      case 246:
        seed = 113;
        break;
      case 247:
        seed = 75;
        break;
      case 248:
        seed = 253;
        break;
      case 249:
        seed = 126;
        break;
      case 250:
        seed = 37;
        break;
      case 251:
        seed = 103;
        break;
      case 252:
        seed = 16;
        break;
      case 253:
        seed = 181;
        break;
      case 254:
        seed = 184;
        break;
      default:
        seed = 187;
      }

      // The type argument gives two starting keys, its low byte for even positions and its second
      // byte for odd ones, each minus the seed and wrapped into 0 to 255. For type -6545 the low
      // 16 bits are 0xE66F, giving bytes 111 and 230; with a seed of 200 the keys become 167 and
      // 30.
      int evenKey = (type & 255) - seed;
      if(evenKey < 0) {
        evenKey += 256;
      }

      // Masking with 0xffff first keeps negative type values from bringing sign bits into this
      // byte.
      int oddKey = ((type & 0xffff) >>> 8) - seed;
      if(oddKey < 0) {
        oddKey += 256;
      }

      // Even and odd positions use separate keys that advance independently.
      for(int i = 0; i < chars.length; i++) {
        if(i % 2 == 0) {
          chars[i] = (char)(chars[i] ^ evenKey);
          // Rotates the key right by three bits within a byte and mixes in the just-decoded char,
          // so each output depends on every earlier char of the same parity and a wrong type
          // corrupts the rest of that half.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 255;
        } else {
          chars[i] = (char)(chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 255;
        }
      }

      // Interned like the raw entries, so equal texts share one instance.
      decryptCache[index] = new String(chars).intern();
    }

    return decryptCache[index];
  }
  
  /**
   * Assigned in the static initializer; a null slot means that entry has not been decoded yet.
   */
  static private final String[] decryptCache;
}
