/*
 * Interprets compact byte scripts attached to UI elements. executeOp reads a two-byte opcode at an
 * offset and carries out one UI, storage, network or movement action. It returns a ScriptResult
 * whose size tells the caller how many bytes to advance, and whose value carries a number for
 * expressions and conditions. execute and its four same-bodied aliases walk a whole script from
 * offset 0, while executeRange walks one slice so that opcodes can nest sub-scripts for
 * expressions, if/else, switch and built instructions. Script variables live in the static
 * GameScene.bucketCounts and bucketIds arrays, which every executor shares, and focus is tracked
 * through Engine.cursor.engine. The public movement methods serve both as opcode handlers and as
 * direct entry points, and they encode the kind of destination in the width field of the Bounds
 * passed to beginTransition.
 */
package com.SybeNex.ui;

import android.os.SystemClock;

import com.SybeNex.downjoy.MainActivity;

public final class ScriptExecutor
{
	/**
	 * Source of randomInt for opcode 24, and of the sprite, target and text-entry lookups that the
	 * movement methods use.
	 */
	Engine map;
	/**
	 * Connection used for most outgoing packets and requests, for opcode 31 with a non-zero
	 * selector, and for the reconnect flag of opcode 32 with a non-zero selector.
	 */
	GameConnection codec;
	/**
	 * Second connection, chosen by opcodes 31 and 32 when their selector byte is 0.
	 */
	ServerConnection panel;
	/**
	 * Scene that resolves panel ids through find, fires events through trigger and adds or removes
	 * top-level panels; focus returns here when the focused panel is hidden.
	 */
	private GameScene engine;
	/**
	 * Player whose position, level, name, gender and movement state the movement and status
	 * opcodes read and change.
	 */
	Player scene;

	/**
	 * scene is copied from GameScene.mapRenderer once here, so a later change to that static field
	 * is not seen by this executor.
	 */
	public ScriptExecutor(GameScene gameScene, Engine map, GameConnection codec, ServerConnection panel) {
		this.engine = gameScene;
		this.map = map;
		this.codec = codec;
		this.panel = panel;
		this.scene = GameScene.mapRenderer;
	}

	// Runs the single script instruction at offset; result.size is the number of bytes it used.
	private ScriptResult executeOp(Element2 node, byte[] script, int param, short subParam, int offset) {
		// pos points just past the two opcode bytes, and every size set below includes those
		// bytes: opcode 0 uses 2 bytes, and opcode 1 (opcode plus a short panel id) uses 4.
		short opcode = GameConnection.readShort(script, offset);
		int pos = offset + 2;
		ScriptResult result;
		switch(opcode) {
			case 0:
				result = new ScriptResult();
				result.size = 2;
				break;
			case 1: {
				result = new ScriptResult();
				short panelId = GameConnection.readShort(script, pos);
				Element2 target;
				if(panelId == 0) {
					// A panel id of 0 means the root of the node's own tree: the loop climbs
					// parent links until it reaches the element with no parent.
					for(; node.parent != null; node = node.parent) {}
					target = node;
				}
				else {
					target = this.engine.find(panelId);
				}
				if(target != null) {
					result.value = 1;
					((Panel)target).hide();
					// Moving focus back to the scene keeps input from going to a panel that is no
					// longer shown.
					if(Engine.cursor.engine == target) {
						Engine.cursor.engine = this.engine;
					}
				}
				result.size = 4;
				break;
			}
			case 2:
				// Unlocks input, drops both static connections where they exist and calls
				// selectItem with 0; the static GameScene connections are used here, not the codec
				// and panel fields.
				Engine.inputLocked = false;
				result = new ScriptResult();
				if(GameScene.packetSender != null) {
					GameScene.packetSender.disconnect(true);
				}
				if(GameScene.messageRelay != null) {
					GameScene.messageRelay.disconnect(true);
				}
				MainActivity.instance.selectItem((short)0);
				result.size = 2;
				break;
			case 3: {
				result = new ScriptResult();
				// The event id is read as a char, which is unsigned, so ids above 32767 reach
				// trigger without turning negative.
				char eventId = GameConnection.readChar(script[pos], script[pos + 1]);
				this.engine.trigger(eventId);
				result.size = 4;
				break;
			}
			case 4: {
				result = new ScriptResult();
				// The block is a short length followed by that many bytes, which are handed to
				// interpret; size is length plus 4 for the opcode and the length, so a 10-byte
				// block takes 14 bytes.
				short length = GameConnection.readShort(script, pos);
				this.engine.interpret(script, pos + 2, node);
				result.size = length + 4;
				break;
			}
			case 5: {
				result = new ScriptResult();
				// The input type byte is made unsigned: -1 becomes 255, while 0 to 127 stay as
				// read.
				int inputType = script[pos];
				if(inputType < 0) {
					inputType += 256;
					inputType = (short)inputType;
				}
				// The text starts after the type byte and four more bytes that this opcode skips
				// without reading.
				int start = pos + 1 + 4;
				String[] texts = new String[3];
				int count = 0;
				int segmentStart = start;
				int index;
				// three strings, each ended by a two-byte zero
				for(index = start; index < script.length; index++) {
					// A pair of zero bytes ends a string only at an even distance from that
					// string's start, so a zero byte inside a UTF-16 character is not taken as the
					// end.
					if(script[index] == 0 && script[index + 1] == 0 && (segmentStart - index) % 2 == 0) {
						texts[count] = GameConnection.decodeUnicode(script, segmentStart, index - segmentStart);
						segmentStart = index + 2;
						index++;
						if(++count == 3) {
							index++;
							break;
						}
					}
				}
				// The scan leaves index just past the third terminator. Adding 7 counts the
				// opcode, the type byte and the four skipped bytes, so size is the distance from
				// the opcode to the end of the third string: three empty strings give 6 + 7 = 13
				// bytes.
				index += 7;
				result.size = index - start;
				// A third string of "#" means the field's current caption is the starting text; of
				// the three strings, only the third is handed to the input box.
				if(texts[2] != null && texts[2].equals("#")) {
					texts[2] = node.caption;
				}
				MainActivity.instance.showInputBox((TextField)node, texts[2], inputType);
				break;
			}
			case 6: {
				result = new ScriptResult();
				result.size = 5;
				// Layout: short slot index, then a byte child id; size 5. A child id of 0 or less
				// registers node itself.
				short slotIndex = GameConnection.readShort(script, pos);
				byte childId = script[pos + 2];
				ScrollContainer container;
				// Types of -100 and below mark containers, so such a node is its own container;
				// any other element is looked up in its parent.
				if(node.type <= -100) {
					container = (ScrollContainer)node;
				}
				else {
					container = node.parent;
				}
				if(childId > 0) {
					node = container.getChild(childId);
				}
				if(node != null) {
					// Climbs from the container to the root, the element with no parent, which is
					// cast to Panel and receives the slot.
					for(; container != null; container = container.parent) {
						if(container.parent == null) {
							Panel root = (Panel)container;
							SpriteSlot slot = new SpriteSlot();
							slot.sprite = node;
							slot.index = slotIndex;
							if(root.childSlots == null) {
								root.childSlots = new SpriteSlot[1];
								root.childSlots[0] = slot;
								break;
							}
							// childSlots grows by exactly one per registration, through a copy
							// into a new array, so registering the same sprite twice adds two
							// entries.
							SpriteSlot[] slots = new SpriteSlot[root.childSlots.length + 1];
							System.arraycopy(root.childSlots, 0, slots, 0, root.childSlots.length);
							slots[root.childSlots.length] = slot;
							root.childSlots = slots;
							break;
						}
					}
				}
				break;
			}
			case 7: {
				result = new ScriptResult();
				result.size = 4;
				byte childId = script[pos];
				// The record key is the decimal text of the signed byte, so byte 3 reads key "3"
				// and byte -1 reads key "-1". A missing record leaves every caption as it was.
				byte[] record = GameConnection.readRecord(String.valueOf(script[pos + 1]));
				if(record == null) {
					break;
				}
				ScrollContainer container;
				if(node.type <= -100) {
					container = (ScrollContainer)node;
				}
				else {
					container = node.parent;
				}
				if(childId > 0) {
					node = container.getChild(childId);
					if(node == null) {
						break;
					}
					node.caption = GameConnection.decodeUnicode(record, 0, record.length);
				}
				else {
					node.caption = GameConnection.decodeUnicode(record, 0, record.length);
				}
				short left = node.originX;
				short top = node.contentY;
				short width = node.width;
				short height = node.height2;
				// The container resolved above recomputes its layout after the caption change.
				container.onLayoutChanged();
				break;
			}
			case 8: {
				result = new ScriptResult();
				result.size = 4;
				byte childId = script[pos];
				// Mirror of opcode 7: the caption of node, or of child childId, is saved under the
				// decimal key of the second byte; a missing child saves nothing.
				String key = String.valueOf(script[pos + 1]);
				String text;
				if(childId > 0) {
					Element2 child = (node.type <= -100 ? (ScrollContainer)node : node.parent).getChild(childId);
					if(child == null) {
						break;
					}
					text = child.caption;
				}
				else {
					text = node.caption;
				}
				GameConnection.writeRecord(key, GameConnection.toBytesUnicode(text));
				break;
			}
			case 9: {
				result = new ScriptResult();
				// Layout: a source byte and its operand, then an operator byte, then a source byte
				// and operand for the right side. Sources are 0 for a 4-byte literal, 1 for a
				// bucketCounts index, 2 for a bucketIds index, and 3 for a length-prefixed
				// sub-expression.
				int cursor = pos + 1;
				byte leftSource = script[pos];
				// varIndex stays -1 unless the left side is a variable, and that is what stops the
				// storing operators from writing back when the left side is a literal or a
				// computed value.
				byte varIndex = -1;
				int left = 0;
				// Size starts at 3 for the opcode and the left source byte; the operand, the
				// operator and the right side add to it below. Literal 5 plus literal 3 under
				// operator 1 takes 3 + 4 + 2 + 4 = 13 bytes and yields 8.
				result.size = 3;
				switch(leftSource) {
					case 0:
						left = GameConnection.readInt(script, cursor);
						cursor += 4;
						result.size += 4;
						break;
					case 1:
						varIndex = script[cursor];
						left = GameScene.bucketCounts[varIndex];
						result.size++;
						cursor++;
						break;
					case 2:
						varIndex = script[cursor];
						left = GameScene.bucketIds[varIndex];
						result.size++;
						cursor++;
						break;
					case 3: {
						short length = GameConnection.readShort(script, cursor);
						int exprStart = cursor + 2;
						result.size += length + 2;
						// A sub-expression runs through executeRange over its own bytes; if it
						// stops on an unknown opcode, the left value is 0.
						ScriptResult sub = this.executeRange(node, script, exprStart, length, param, subParam);
						left = sub != null ? sub.value : 0;
						cursor = exprStart + length;
						break;
					}
					default:
						// An unknown source consumes no operand bytes, so the operator is read
						// right after the source byte and left stays 0.
						break;
				}
				byte operator = script[cursor];
				byte rightSource = script[cursor + 1];
				int rightPos = cursor + 2;
				result.size += 2;
				int right;
				switch(rightSource) {
					case 0:
						right = GameConnection.readInt(script, rightPos);
						result.size += 4;
						break;
					case 1:
						right = GameScene.bucketCounts[script[rightPos]];
						result.size++;
						break;
					case 2:
						right = GameScene.bucketIds[script[rightPos]];
						result.size++;
						break;
					// When the sub-expression yields null, this case falls into default, so a
					// failed right-hand expression counts as 0.
					case 3: {
						short length = GameConnection.readShort(script, rightPos);
						result.size += length + 2;
						ScriptResult sub = this.executeRange(node, script, rightPos + 2, length, param, subParam);
						if(sub != null) {
							right = sub.value;
							break;
						}
					}
					default:
						right = 0;
						break;
				}
				// operators 6 and 12-20 also store the outcome back into the variable
				switch(operator) {
					case 1:
						result.value = right + left;
						break;
					case 2:
						result.value = left - right;
						break;
					case 3:
						result.value = right * left;
						break;
					case 4:
						// Division and remainder, here and in operators 15 and 16, throw
						// ArithmeticException when right is 0, and nothing in this class catches
						// it.
						result.value = left / right;
						break;
					case 5:
						result.value = left % right;
						break;
					case 6:
						// The variable is set to right, but the result comes from the left value
						// read before the store: left 4 and right 9 store 9 and yield 13.
						if(varIndex >= 0) {
							if(leftSource == 1) {
								GameScene.bucketCounts[varIndex] = right;
							}
							else {
								GameScene.bucketIds[varIndex] = right;
							}
						}
						result.value = right + left;
						break;
					case 7:
						result.value = right & left;
						break;
					case 8:
						result.value = right | left;
						break;
					case 9:
						result.value = right ^ left;
						break;
					case 10:
						// Java shifts use only the low five bits of right, so a shift by 33 acts
						// as a shift by 1; >> keeps the sign.
						result.value = left << right;
						break;
					case 11:
						result.value = left >> right;
						break;
					case 12:
						// For operators 12 to 20 the result equals the new variable value, because
						// it applies the same operation to the value read before the store: left 4
						// and right 3 under operator 12 store 7 and yield 7.
						if(varIndex >= 0) {
							if(leftSource == 1) {
								GameScene.bucketCounts[varIndex] += right;
							}
							else {
								GameScene.bucketIds[varIndex] += right;
							}
						}
						result.value = right + left;
						break;
					case 13:
						if(varIndex >= 0) {
							if(leftSource == 1) {
								GameScene.bucketCounts[varIndex] -= right;
							}
							else {
								GameScene.bucketIds[varIndex] -= right;
							}
						}
						result.value = left - right;
						break;
					case 14:
						if(varIndex >= 0) {
							if(leftSource == 1) {
								GameScene.bucketCounts[varIndex] *= right;
							}
							else {
								GameScene.bucketIds[varIndex] *= right;
							}
						}
						result.value = right * left;
						break;
					case 15:
						if(varIndex >= 0) {
							if(leftSource == 1) {
								GameScene.bucketCounts[varIndex] /= right;
							}
							else {
								GameScene.bucketIds[varIndex] /= right;
							}
						}
						result.value = left / right;
						break;
					case 16:
						if(varIndex >= 0) {
							if(leftSource == 1) {
								GameScene.bucketCounts[varIndex] %= right;
							}
							else {
								GameScene.bucketIds[varIndex] %= right;
							}
						}
						result.value = left % right;
						break;
					case 17:
						if(varIndex >= 0) {
							if(leftSource == 1) {
								GameScene.bucketCounts[varIndex] &= right;
							}
							else {
								GameScene.bucketIds[varIndex] &= right;
							}
						}
						result.value = right & left;
						break;
					case 18:
						if(varIndex >= 0) {
							if(leftSource == 1) {
								GameScene.bucketCounts[varIndex] |= right;
							}
							else {
								GameScene.bucketIds[varIndex] |= right;
							}
						}
						result.value = right | left;
						break;
					case 19:
						if(varIndex >= 0) {
							if(leftSource == 1) {
								GameScene.bucketCounts[varIndex] <<= right;
							}
							else {
								GameScene.bucketIds[varIndex] <<= right;
							}
						}
						result.value = left << right;
						break;
					case 20:
						if(varIndex >= 0) {
							if(leftSource == 1) {
								GameScene.bucketCounts[varIndex] >>= right;
							}
							else {
								GameScene.bucketIds[varIndex] >>= right;
							}
						}
						result.value = left >> right;
						break;
					case 21:
						// Comparisons yield 1 or 0, which opcode 15 treats as true and false; an
						// operator outside 1 to 26 does not set value at all.
						result.value = left == right ? 1 : 0;
						break;
					case 22:
						result.value = left != right ? 1 : 0;
						break;
					case 23:
						result.value = left > right ? 1 : 0;
						break;
					case 24:
						result.value = left < right ? 1 : 0;
						break;
					case 25:
						result.value = left >= right ? 1 : 0;
						break;
					case 26:
						result.value = left <= right ? 1 : 0;
						break;
					default:
						break;
				}
				break;
			}
			case 10: {
				result = new ScriptResult();
				String text = GameConnection.readUnicodeString(script, pos);
				// Size counts the opcode, two bytes per character and two bytes after the text, so
				// a three-character message takes 10 bytes; the dialog title is a fixed string.
				result.size = text.length() * 2 + 4;
				SimpleDialog.show("\u63d0\u793a", text, (byte)-1);
				break;
			}
			case 11: {
				result = new ScriptResult();
				result.size = 2;
				Panel owner;
				Panel target;
				// Finds the panel (type -100 or -101) that owns node: node itself when it is one,
				// otherwise its nearest panel ancestor. That panel's lastNode is the element acted
				// on.
				if(node.type != -100 && node.type != -101) {
					Element2 ancestor = node.parent;
					while(true) {
						if(ancestor == null) {
							owner = null;
							break;
						}
						if(ancestor.type == -100 || ancestor.type == -101) {
							owner = (Panel)ancestor;
							break;
						}
						ancestor = ancestor.parent;
					}
					if(owner == null || owner.lastNode == null) {
						break;
					}
					// A lastNode of type 0 or more is only updated; a negative type means its
					// parent panel also takes focus.
					if(owner.lastNode.type >= 0) {
						owner.lastNode.update();
						break;
					}
					target = (Panel)((Element2)owner.lastNode).parent;
				}
				else {
					owner = (Panel)node;
					if(owner.lastNode == null) {
						break;
					}
					if(owner.lastNode.type >= 0) {
						owner.lastNode.update();
						break;
					}
					target = (Panel)((Element2)owner.lastNode).parent;
				}
				// A parent panel with releaseFlag 1 does not take focus; the stored lastNode is
				// dropped instead.
				if(target.releaseFlag == 1) {
					owner.lastNode = null;
					break;
				}
				// Focus moves to the parent panel, whose focusedItem becomes the stored node, and
				// that node is then updated.
				Engine.cursor.engine = target;
				target.focusedItem = (Element2)owner.lastNode;
				target.focusedItem.update();
				break;
			}
			case 12: {
				result = new ScriptResult();
				byte panelId = script[pos];
				byte delay = script[pos + 1];
				int lengthPos = pos + 2;
				short length = GameConnection.readShort(script, lengthPos);
				byte[] data = new byte[length];
				// Layout: panel id byte, delay byte, short length, then the data; size is length
				// plus 6, so 4 data bytes take 10.
				result.size = length + 6;
				System.arraycopy(script, lengthPos + 2, data, 0, data.length);
				Panel owner;
				// A positive panel id is looked up in the scene. Otherwise the owner is node when
				// it is a panel, or else its nearest panel ancestor, and the labelled block is
				// left as soon as one is found.
				findOwner: {
					if(panelId > 0) {
						owner = this.engine.find(panelId);
					}
					else if(node.type != -100 && node.type != -101) {
						for(Element2 ancestor = node.parent; ancestor != null; ancestor = ancestor.parent) {
							if(ancestor.type == -100 || ancestor.type == -101) {
								owner = (Panel)ancestor;
								break findOwner;
							}
						}
						owner = null;
					}
					else {
						owner = (Panel)node;
					}
				}
				if(owner == null) {
					break;
				}
				// Only one scheduled task per panel: while pendingSound is set, a new request is
				// dropped and its data is not stored.
				if(owner.pendingSound != null) {
					break;
				}
				owner.dataBytes = data;
				// The delay byte counts steps of 50 ms, so 4 gives 200 ms; the owner panel, whose
				// dataBytes were set just before, is what gets scheduled.
				owner.pendingSound = GameScene.ticker2.schedule(owner, delay * 50);
				break;
			}
			case 13: {
				result = new ScriptResult();
				result.size = 3;
				byte panelId = script[pos];
				Panel owner;
				// A panel id of 0 or less searches only the ancestors of node; unlike opcode 12,
				// it does not take node itself when node is a panel.
				if(panelId <= 0) {
					Element2 ancestor = node.parent;
					while(true) {
						if(ancestor == null) {
							owner = null;
							break;
						}
						if(ancestor.type == -100 || ancestor.type == -101) {
							owner = (Panel)ancestor;
							break;
						}
						ancestor = ancestor.parent;
					}
				}
				else {
					owner = this.engine.find(panelId);
				}
				if(owner == null) {
					break;
				}
				if(owner.pendingSound == null) {
					break;
				}
				// Cancelling and clearing pendingSound lets opcode 12 schedule again for this
				// panel.
				TaskScheduler.cancel(owner.pendingSound);
				owner.pendingSound = null;
				break;
			}
			case 14: {
				result = new ScriptResult();
				byte childId = script[pos];
				byte length = script[pos + 1];
				// Layout: child id byte, length byte, then the data. The length is a signed byte,
				// so at most 127 bytes are copied, and size is length plus 4.
				result.size = length + 4;
				byte[] data = new byte[length];
				System.arraycopy(script, pos + 2, data, 0, length);
				(childId != 0 ? (node.type <= -100 ? (ScrollContainer)node : node.parent).getChild(childId) : node).tag = data;
				break;
			}
			case 15: {
				result = new ScriptResult();
				int cursor = pos + 1;
				byte conditionCount = script[pos];
				result.size = 3;
				int matched;
				// Layout: a condition count; each condition as a short length and its bytes, with
				// one joiner byte between conditions (1 for and, 0 for or); then a then-block and
				// an else-block, each a short length and its bytes.
				if(conditionCount > 0) {
					int value = 0;
					byte joiner = -1;
					int remaining = conditionCount;
					// the conditions end where the then-block starts, however early they decide
					int end = cursor;
					// Example: two conditions of 5 and 7 bytes give end = cursor + (5 + 2 + 1) +
					// (7 + 2) = cursor + 17.
					for(int i = 0; i < conditionCount; i++) {
						end += GameConnection.readShort(script, end) + (i < conditionCount - 1 ? 3 : 2);
					}
					while(remaining > 0) {
						short length = GameConnection.readShort(script, cursor);
						cursor += 2;
						remaining--;
						ScriptResult condition = this.executeRange(node, script, cursor, length, param, subParam);
						// A condition that stops on an unknown opcode ends evaluation with the
						// value gathered so far.
						if(condition == null) {
							break;
						}
						// Joiners apply left to right with no precedence. After an and, a false
						// condition ends the loop with value 0 and a true one sets 1. After an or,
						// a true condition ends the loop with that value.
						if(joiner == 1) {
							value = condition.value;
							if(value == 0) {
								break;
							}
							value = 1;
						}
						else if(joiner == 0) {
							value = condition.value;
							if(value != 0) {
								break;
							}
						}
						else {
							value = condition.value;
						}
						int next = cursor + length;
						if(remaining <= 0) {
							cursor = next;
							continue;
						}
						cursor = next + 1;
						joiner = script[next];
						// stop early once the outcome is decided
						if((joiner == 0 && value != 0) || (joiner == 1 && value == 0)) {
							break;
						}
					}
					matched = value == 0 ? 0 : 1;
					cursor = end;
					// The size of the conditions is taken from end, not from how far evaluation
					// got, so short-circuiting never moves where the then-block is read. With the
					// 17-byte example this is 1 + 17 + 2 = 20, counting the count byte and the
					// opcode.
					result.size = end - pos + 2;
				}
				else {
					// With no conditions the else-block runs, and size stays 3 for the opcode and
					// the count byte.
					matched = 0;
				}
				if(matched != 0) {
					short thenLength = GameConnection.readShort(script, cursor);
					int thenStart = cursor + 2;
					result.size += thenLength + 2;
					// executeRange treats a length of 0 or less as the rest of the script, so an
					// empty block is skipped here rather than passed to it.
					if(thenLength > 0) {
						this.executeRange(node, script, thenStart, thenLength, param, subParam);
					}
					// After the then-block, the else-block's length is read only to skip it: that
					// length plus 2 is added to size.
					result.size = GameConnection.readShort(script, thenStart + thenLength) + 2 + result.size;
				}
				else {
					short thenLength = GameConnection.readShort(script, cursor);
					int elsePos = cursor + (thenLength + 2);
					result.size = thenLength + 2 + result.size;
					short elseLength = GameConnection.readShort(script, elsePos);
					int elseStart = elsePos + 2;
					result.size += elseLength + 2;
					if(elseLength > 0) {
						this.executeRange(node, script, elseStart, elseLength, param, subParam);
					}
				}
				// value is 1 when the then-block was chosen and 0 for the else-block, so an if can
				// itself serve as a condition.
				result.value = matched != 0 ? 1 : 0;
				break;
			}
			case 16: {
				result = new ScriptResult();
				result.size = 5;
				result.value = 0;
				ScrollContainer container;
				if(node.type <= -100) {
					container = (ScrollContainer)node;
				}
				else {
					container = node.parent;
				}
				// The two children are compared by caption text, and a missing second child leaves
				// value 0. The instruction occupies 5 bytes, two of them the child ids read here.
				Element2 first = container.getChild(script[pos]);
				if(first != null) {
					String text = first.caption;
					Element2 second = container.getChild(script[pos + 1]);
					if(second != null && text.compareTo(second.caption) == 0) {
						result.value = 1;
					}
				}
				break;
			}
			case 17: {
				result = new ScriptResult();
				// Layout: short expression length and the expression; key count byte and that many
				// short keys; branch count byte and that many length-prefixed branches; then a
				// length-prefixed default block.
				short exprLength = GameConnection.readShort(script, pos);
				int cursor = pos + 2;
				result.size = exprLength + 4;
				int selector;
				if(exprLength > 0) {
					selector = this.executeRange(node, script, cursor, exprLength, param, subParam).value;
					cursor += exprLength;
				}
				else {
					// With no expression the selector is -1, so only a key of -1 can match.
					selector = -1;
				}
				byte keyCount = script[cursor];
				cursor++;
				result.size++;
				short[] keys = new short[keyCount];
				for(int index = 0; index < keyCount; index++) {
					keys[index] = GameConnection.readShort(script, cursor);
					cursor += 2;
				}
				result.size += keyCount + keyCount;
				byte branchCount = script[cursor];
				cursor++;
				result.size++;
				boolean matched = false;
				// Branches pair with keys by position, so the branch count must not exceed the key
				// count. Every branch whose key matches runs, not only the first, and each
				// branch's bytes are skipped either way.
				for(int index = 0; index < branchCount; index++) {
					short length = GameConnection.readShort(script, cursor);
					result.size += length + 2;
					int start = cursor + 2;
					if(keys[index] == selector) {
						if(length > 0) {
							this.executeRange(node, script, start, length, param, subParam);
						}
						matched = true;
					}
					cursor = start + length;
				}
				// Example: no expression, two keys, two 6-byte branches and an empty default take
				// 4 + 1 + 4 + 1 + 8 + 8 + 2 = 28 bytes.
				short defaultLength = GameConnection.readShort(script, cursor);
				int defaultStart = cursor + 2;
				result.size += defaultLength + 2;
				// The default block runs only when no key matched.
				if(!matched && defaultLength > 0) {
					this.executeRange(node, script, defaultStart, defaultLength, param, subParam);
				}
				break;
			}
			case 18: {
				result = new ScriptResult();
				byte childId = script[pos];
				byte checkType = script[pos + 1];
				result.size = 4;
				// Once the field is found, value starts at 1 and drops to 0 on the first failing
				// character, so an empty caption passes checks 1 and 2. A missing field does not
				// set value.
				Element2 field = (node.type <= -100 ? (ScrollContainer)node : node.parent).getChild(childId);
				if(field != null) {
					String text = field.caption;
					result.value = 1;
					switch(checkType) {
						case 1:
							// letters and digits only
							for(int index = 0; index < text.length(); index++) {
								char ch = text.charAt(index);
								if((ch < '0' || ch > '9') && (ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z')) {
									result.value = 0;
									break;
								}
							}
							break;
						case 2:
							// digits only
							for(int index = 0; index < text.length(); index++) {
								char ch = text.charAt(index);
								if(ch < '0' || ch > '9') {
									result.value = 0;
									break;
								}
							}
							break;
						case 3:
							// must contain multi-byte characters
							if(text.getBytes().length == text.length()) {
								result.value = 0;
							}
							break;
						default:
							break;
					}
				}
				break;
			}
			case 19: {
				result = new ScriptResult();
				result.size = 5;
				ScrollContainer container = node.type <= -100 ? (ScrollContainer)node : node.parent;
				Element2 field = container.getChild(script[pos]);
				if(field != null) {
					int length = field.caption.length();
					// Both bounds are inclusive and come from signed bytes, so the longest length
					// this can accept is 127: bounds 6 and 12 accept 6 through 12 characters.
					if(length >= script[pos + 1] && length <= script[pos + 2]) {
						result.value = 1;
					}
				}
				break;
			}
			case 20: {
				result = new ScriptResult();
				result.size = 4;
				ScrollContainer container = node.type <= -100 ? (ScrollContainer)node : node.parent;
				FrameSprite sprite = (FrameSprite)container.getChild(script[pos]);
				if(sprite == null) {
					break;
				}
				// Only the first entry of frameSequence is replaced, then the sprite's parent
				// recomputes its layout.
				sprite.frameSequence[0] = script[pos + 1];
				ScrollContainer parent = sprite.parent;
				short left = sprite.originX;
				short top = sprite.contentY;
				short width = sprite.width;
				short height = sprite.height2;
				parent.onLayoutChanged();
				break;
			}
			case 21: {
				result = new ScriptResult();
				result.size = 4;
				// Returns directly with the chosen variable: source 1 reads bucketCounts and
				// source 2 reads bucketIds, while any other source returns without setting value.
				switch(script[pos]) {
					case 1:
						result.value = GameScene.bucketCounts[script[pos + 1]];
						return result;
					case 2:
						result.value = GameScene.bucketIds[script[pos + 1]];
						return result;
					default:
						return result;
				}
			}
			case 22: {
				Element2[] found = new Element2[1];
				// findSpriteByPath locates the element, and every instruction after the path then
				// runs against that element instead of node.
				result = this.findSpriteByPath(script, pos, found);
				Element2 target = found[0];
				// The path instruction's size counts from the opcode, so pos - 2 + size is the
				// first byte after it; with depth 2 that is 8 bytes after the opcode.
				for(int cursor = pos - 2 + result.size; cursor < script.length; cursor += result.size) {
					result = this.executeOp(target, script, param, subParam, cursor);
					if(result == null) {
						return null;
					}
				}
				// Size is set to the script length so that the calling loop ends, since the rest
				// of the script has already been run here.
				result.size = script.length;
				break;
			}
			// From here on, most opcodes delegate to helpers that parse their own operands
			// starting at pos and set size themselves.
			case 23:
				result = setScrollPosition(node, script, pos);
				break;
			case 24:
				result = this.selectCell(node, script, pos);
				break;
			case 25:
				result = readSelection(node, script, pos);
				break;
			case 26:
				result = setEnabled(node, script, pos);
				break;
			case 27:
				result = setVisible(node, script, pos);
				break;
			case 28:
				result = readCheckState(node, script, pos);
				break;
			case 29:
				result = this.buildAndRun(node, script, param, subParam, pos);
				break;
			case 30: {
				result = new ScriptResult();
				result.size = 3;
				byte childId = script[pos];
				if(childId == 0) {
					// Returns the ListCell's groupIndex; a non-zero id is looked up in node's
					// parent, without the container test that other opcodes use.
					result.value = ((ListCell)node).groupIndex;
				}
				else {
					result.value = ((ListCell)node.parent.getChild(childId)).groupIndex;
				}
				break;
			}
			case 31:
				result = new ScriptResult();
				result.size = 3;
				// Selector 0 disconnects the panel connection; any other value disconnects the
				// codec connection.
				if(script[pos] == 0) {
					this.panel.disconnect(true);
					break;
				}
				this.codec.disconnect(true);
				break;
			case 32:
				result = this.setReconnect(script, pos);
				break;
			case 33:
				result = this.isPanelOpen(script, pos);
				break;
			case 34:
				// Resets the root of node's tree when there is a node, then marks the result with
				// Integer.MAX_VALUE rather than the 0 or 1 that test opcodes give.
				if(node != null) {
					for(; node.parent != null; node = node.parent) {}
					node.reset();
				}
				result = new ScriptResult();
				result.size = 2;
				result.value = Integer.MAX_VALUE;
				break;
			case 35:
				result = this.closePanel(node, script, pos);
				break;
			case 36:
				result = this.setPanelActive(node, script, pos);
				break;
			case 37:
				result = this.hidePanels(script, pos);
				break;
			case 38:
				result = this.panelExists(script, pos);
				break;
			case 39:
				result = pressEffect(node, script, pos);
				break;
			case 40:
				result = zeroResult();
				break;
			case 41:
				result = this.addToNumber(node, script, pos);
				break;
			case 42:
				result = this.setPanelShown(node, script, pos);
				break;
			case 43: {
				result = new ScriptResult();
				byte childId = script[pos];
				int number = GameConnection.readInt(script, pos + 1);
				// Layout: child id byte and a 4-byte int; the int is boxed into the tag of node,
				// or of child childId.
				result.size = 7;
				(childId != 0 ? (node.type <= -100 ? (ScrollContainer)node : node.parent).getChild(childId) : node).tag = number;
				break;
			}
			// Opcodes from 498 up are dispatched the same way; numbers with no case fall to
			// default.
			case 498:
				result = fillLogin(node);
				break;
			case 502:
				result = this.stopIfMoving();
				break;
			case 503:
				result = quit();
				break;
			case 504:
				result = this.checkLevel(script, pos);
				break;
			case 505:
				result = setFocusable(node, script, pos);
				break;
			case 506:
				result = runActivityCommand(script, pos);
				break;
			case 508:
				result = skip();
				break;
			case 509:
				result = this.sendEmpty(script, pos);
				break;
			case 510:
				result = this.moveTo(script, pos);
				break;
			case 511:
				result = this.moveToTarget(script, pos);
				break;
			case 512:
				result = this.sendIntPacket(script, pos);
				break;
			case 513:
				result = this.walkToPoint(script, pos);
				break;
			case 514:
				result = readNumber(node, script, pos);
				break;
			case 515:
				result = writeNumber(node, script, pos);
				break;
			case 516:
				result = adjustAmount(node, script, pos);
				break;
			case 517:
				result = this.sendActionRequest(script, pos);
				break;
			case 518:
				result = this.sendEmptyRequest(script, pos);
				break;
			case 519:
				result = this.closeServerWindow(script, pos);
				break;
			case 520:
				result = this.openServerWindow(script, pos);
				break;
			case 521:
				result = this.sendIntRequest(script, pos);
				break;
			case 522:
				result = this.showPlayerName(node, script, pos);
				break;
			case 523:
				result = this.sendTargetId(script, pos);
				break;
			case 524:
				result = this.toggleMenu(script, pos);
				break;
			case 525:
				result = openNumberInput(node, script, pos);
				break;
			case 526:
				result = openSystemMenu();
				break;
			case 527:
				result = placePanel(node, script, pos);
				break;
			case 528:
				result = this.readStatus();
				break;
			case 529:
				result = skipMarker();
				break;
			case 530:
				result = skipCommand();
				break;
			case 531:
				result = setPhoneNumber(node, script, pos);
				break;
			case 532:
				result = stopAnimation(node, script, pos);
				break;
			case 533:
				result = setNumber(node, script, pos);
				break;
			case 534:
				result = alignToSprite(node, script, pos);
				break;
			case 535:
				result = this.checkChild(script, pos);
				break;
			case 536:
				result = activateChild(node, script, pos);
				break;
			case 537:
				result = resetChild(node, script, pos);
				break;
			case 538:
				result = this.showQuestProgress(node, script, pos);
				break;
			case 539:
				result = sleep(script, pos);
				break;
			case 540:
				result = startCountdown(node, script, pos);
				break;
			case 543:
				result = readTag(node);
				break;
			case 544:
				result = this.sendRawBytes(script, pos);
				break;
			case 545:
				result = triggerChild(node, script, param, subParam, pos);
				break;
			case 546:
				result = this.sendRootId(node, script, pos);
				break;
			case 547:
				result = this.sendNamedNumber(node, script, pos);
				break;
			case 548:
				result = this.sendRoleData(script, pos);
				break;
			case 549:
				result = selectGridRow(node, script, pos);
				break;
			case 550:
				result = this.sendTagBytes(node, script, pos);
				break;
			case 552:
				result = showOwnerEntry(node);
				break;
			case 553:
				result = this.togglePanel(script, pos);
				break;
			case 554: {
				result = new ScriptResult();
				result.size = 2;
				// Takes no operands and asks the codec connection to save its local data.
				this.codec.saveLocalData();
				break;
			}
			case 555:
				result = this.sendFormValues(node, script, pos);
				break;
			case 556:
				result = showApplicant(node);
				break;
			case 558:
				result = resetSelection();
				break;
			case 559:
				result = skipStep();
				break;
			case 560:
				result = this.enterScene(script, pos);
				break;
			case 561:
				result = this.sendCaption(node, script, pos);
				break;
			case 562:
				result = this.showVoiceTip(node);
				break;
			case 563:
				result = this.sendOptionValue(node, script, pos);
				break;
			case 565: {
				result = new ScriptResult();
				result.size = 4;
				ScrollContainer container;
				if(node.type <= -100) {
					container = (ScrollContainer)node;
				}
				else {
					container = node.parent;
				}
				AnimSprite sprite = (AnimSprite)container.getChild(script[pos]);
				if(sprite == null) {
					break;
				}
				// One frame byte sets the base frame, the override frame and the animation index
				// alike, then the container relayouts.
				byte frame = script[pos + 1];
				sprite.baseFrame = frame;
				sprite.overrideFrame = frame;
				sprite.animIndex = frame;
				short left = sprite.originX;
				short top = sprite.contentY;
				short width = sprite.width;
				short height = sprite.height2;
				container.onLayoutChanged();
				break;
			}
			case 566:
				result = this.readCountdown(node, script, pos);
				break;
			case 570:
				result = this.openSlotDialog(node, script, pos);
				break;
			case 574:
				result = this.openSlotPicker(node, script, pos);
				break;
			case 575:
				result = showSelectedItem(node);
				break;
			case 578:
				result = copyToOwner(node);
				break;
			case 579:
				result = this.sendItemAmount(node, script, pos);
				break;
			case 580:
				result = showShopItem(node);
				break;
			case 581:
				result = this.sendCountedItem(node, script, pos);
				break;
			case 582:
				result = this.searchSellItems(node, script, pos);
				break;
			case 583:
				result = showEntryName(node);
				break;
			case 584:
				result = showTip(script, pos);
				break;
			case 588:
				result = this.showGlyphTip(node);
				break;
			case 589:
				result = showEntryRef(node);
				break;
			case 590:
				result = showStoreItem(node);
				break;
			case 591:
				result = this.sendGridCommand(node);
				break;
			case 593:
				result = endMarker();
				break;
			case 594:
				result = openTextInput(script, pos);
				break;
			case 595:
				result = this.setOption(script, pos);
				break;
			case 596:
				result = this.resetAvatar(node);
				break;
			case 597:
				result = this.setGenderFrame(node);
				break;
			default:
				// An undefined opcode prints a fixed message and yields null, which makes execute
				// and executeRange stop at this instruction.
				System.err.println("\u51fd\u6570\u6ca1\u6709\u5b9a\u4e49");
				result = null;
				break;
		}
		return result;
	}

	/**
	 * dispatch, run, handle and runScript all forward unchanged to execute.
	 */
	protected final int dispatch(Element2 node, byte[] script, int param, short subParam) { return execute(node, script, param, subParam); }
	protected final int run(Element2 node, byte[] script, int param, short subParam) { return execute(node, script, param, subParam); }
	protected final int handle(Element2 node, byte[] script, int param, short subParam) { return execute(node, script, param, subParam); }
	protected final int runScript(Element2 node, byte[] script, int param, short subParam) { return execute(node, script, param, subParam); }

	protected final int execute(Element2 node, byte[] script, int param, short subParam) {
		int value = 0;
		ScriptResult result = null;
		// Instructions run back to back, each moving offset on by its own size. The script must
		// hold at least one instruction, because the last result is read after the loop.
		for(int offset = 0; offset < script.length; offset += result.size) {
			result = this.executeOp(node, script, param, subParam, offset);
			if(result == null) {
				// On an unknown opcode the script stops and returns 0, even if earlier
				// instructions produced a value.
				return value;
			}
		}
		// The return value is that of the last instruction, so a script ending in an expression or
		// a test returns its result.
		value = result.value;
		return value;
	}

	// Runs length bytes from start, or the rest of the script when length is not positive.
	protected final ScriptResult executeRange(Element2 node, byte[] script, int start, int length, int param, short subParam) {
		ScriptResult result = null;
		int end;
		// Example: start 10 and length 8 run instructions while the offset is below 18; an
		// instruction that runs past 18 still executes and then ends the loop.
		if(length > 0) {
			end = length + start;
		}
		else {
			end = script.length;
		}
		for(; start < end; start += result.size) {
			result = this.executeOp(node, script, param, subParam, start);
			if(result == null) {
				break;
			}
		}
		// Returns the last instruction's result, or null when an instruction had an unknown opcode
		// or the range was empty.
		return result;
	}

	/**
	 * Reads a ListCell's flipped flag as 1 or 0, from node itself for child id 0, or else from a
	 * child of node (or of node's parent when node is not a container); a missing child does not
	 * set value.
	 */
	private static ScriptResult readCheckState(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 3;
		byte childId = script[offset];
		if(childId == 0) {
			result.value = ((ListCell)node).flipped ? 1 : 0;
		}
		else {
			Element2 child = (node.type <= -100 ? (ScrollContainer)node : node.parent).getChild(childId);
			if(child != null) {
				result.value = ((ListCell)child).flipped ? 1 : 0;
			}
		}
		return result;
	}

	/**
	 * The first byte picks the connection, 0 for panel and any other value for codec; a second
	 * byte of 1 enables reconnect, and any other value disables it.
	 */
	private ScriptResult setReconnect(byte[] script, int offset) {
		boolean enabled = true;
		ScriptResult result = new ScriptResult();
		if(script[offset + 1] != 1) {
			enabled = false;
		}
		result.size = 4;
		if(script[offset] == 0) {
			this.panel.reconnect = enabled;
		}
		else {
			this.codec.reconnect = enabled;
		}
		return result;
	}

	/**
	 * value is 1 when the scene resolves the short panel id, else 0; opcode 38 runs the same test.
	 */
	private ScriptResult isPanelOpen(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 4;
		short panelId = GameConnection.readShort(script, offset);
		if(this.engine.find(panelId) != null) {
			result.value = 1;
		}
		else {
			result.value = 0;
		}
		return result;
	}

	/**
	 * Mode byte: 1 shows the panel, 0 hides it, -1 flips its current visibility, and other values
	 * leave it as it is.
	 */
	private ScriptResult togglePanel(byte[] script, int offset) {
		boolean visible = false;
		ScriptResult result = new ScriptResult();
		result.size = 5;
		short panelId = GameConnection.readShort(script, offset);
		Panel target = this.engine.find(panelId);
		if(target == null) {
			return result;
		}
		switch(script[offset + 2]) {
			case -1:
				if(target.visible) {
					Element2.setActiveRecursive(target, visible);
					break;
				}
				// hidden: fall through and show it
			case 1:
				visible = true;
				Element2.setActiveRecursive(target, visible);
				break;
			case 0:
				Element2.setActiveRecursive(target, visible);
				break;
			default:
				break;
		}
		// Any panel that is visible after the mode is applied is removed from the scene and added
		// back, including one that was already visible under mode 1.
		if(target.visible) {
			this.engine.removeSprite(target);
			this.engine.activateSprite(target, true);
		}
		return result;
	}

	/**
	 * Adds a signed short delta to the number shown on the first line of a TextBlock: "12" with
	 * delta -5 becomes "7". Panel id 0 means node's parent container.
	 */
	private ScriptResult addToNumber(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 8;
		short panelId = GameConnection.readShort(script, offset);
		short childId = GameConnection.readShort(script, offset + 2);
		short delta = GameConnection.readShort(script, offset + 4);
		ScrollContainer container;
		if(panelId == 0) {
			container = node.parent;
		}
		else {
			container = this.engine.find(panelId);
		}
		if(container != null) {
			TextBlock block = (TextBlock)container.getChild(childId);
			if(block != null) {
				// Text that is not an integer is left as it was, and the refresh still happens.
				try {
					block.lines[0] = String.valueOf(Integer.parseInt(block.lines[0]) + delta);
				}
				catch(Exception ignored) {}
				container.refresh();
			}
		}
		return result;
	}

	/**
	 * Consumes the opcode and a 2-byte operand that is never read, and yields 0.
	 */
	private static ScriptResult zeroResult() {
		ScriptResult result = new ScriptResult();
		result.size = 4;
		result.value = 0;
		return result;
	}

	private ScriptResult panelExists(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 4;
		short panelId = GameConnection.readShort(script, offset);
		if(this.engine.find(panelId) != null) {
			result.value = 1;
		}
		else {
			result.value = 0;
		}
		return result;
	}

	// Nudges the sprite briefly and puts it back.
	private static ScriptResult pressEffect(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 3;
		// Mode 1 treats node as an AnimSprite and shifts its frame offsets; any other mode treats
		// it as a FrameSprite and shifts its position. Both wait 150 ms through Engine.pause on
		// the calling thread before undoing the same +2, +3 shift.
		if(script[offset] == 1) {
			AnimSprite sprite = (AnimSprite)node;
			sprite.frameX += 2;
			sprite.frameY += 3;
			ScrollContainer parent = sprite.parent;
			short left = sprite.originX;
			short top = sprite.contentY;
			short width = sprite.width;
			short height = sprite.height2;
			parent.onLayoutChanged();
			Engine.pause(150);
			sprite.frameX -= 2;
			sprite.frameY -= 3;
			ScrollContainer parentAfter = sprite.parent;
			short leftAfter = sprite.originX;
			short topAfter = sprite.contentY;
			short widthAfter = sprite.width;
			short heightAfter = sprite.height2;
			parentAfter.onLayoutChanged();
		}
		else {
			FrameSprite sprite = (FrameSprite)node;
			sprite.originX += 2;
			sprite.contentY += 3;
			ScrollContainer parent = sprite.parent;
			short left = sprite.originX;
			short top = sprite.contentY;
			short width = sprite.width;
			short height = sprite.height2;
			parent.onLayoutChanged();
			Engine.pause(150);
			sprite.originX -= 2;
			sprite.contentY -= 3;
			ScrollContainer parentAfter = sprite.parent;
			short leftAfter = sprite.originX;
			short topAfter = sprite.contentY;
			short widthAfter = sprite.width;
			short heightAfter = sprite.height2;
			parentAfter.onLayoutChanged();
		}
		return result;
	}

	/**
	 * Layout: a count byte, then that many short panel ids; size is count * 2 + 3, so three panels
	 * take 9 bytes. Ids the scene cannot find are skipped.
	 */
	private ScriptResult hidePanels(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		int cursor = offset + 1;
		byte count = script[offset];
		result.size = count * 2 + 3;
		for(byte index = 0; index < count; index++) {
			short panelId = GameConnection.readShort(script, cursor);
			cursor += 2;
			Panel target = this.engine.find(panelId);
			if(target != null) {
				target.hide();
			}
		}
		return result;
	}

	/**
	 * Panel id 0 uses the panel that GameScene.findPanel returns for node. Showing acts only on a
	 * hidden panel and adds a root panel back to the scene; hiding acts only on a visible panel,
	 * removes it and returns focus to the scene.
	 */
	private ScriptResult setPanelShown(Element2 node, byte[] script, int offset) {
		short panelId = GameConnection.readShort(script, offset);
		byte show = script[offset + 2];
		ScriptResult result = new ScriptResult();
		result.size = 5;
		Panel target;
		if(panelId == 0) {
			target = GameScene.findPanel(node);
		}
		else {
			target = this.engine.find(panelId);
		}
		if(target != null) {
			if(show == 1) {
				if(!target.visible) {
					Element2.setActiveRecursive(target, true);
					if(target.parent == null) {
						this.engine.activateSprite(target, true);
					}
				}
			}
			else if(target.visible) {
				Element2.setActiveRecursive(target, false);
				this.engine.removeSprite(target);
				if(Engine.cursor.engine == target) {
					Engine.cursor.engine = this.engine;
				}
			}
		}
		return result;
	}

	/**
	 * Unlike opcode 42, this only changes the active flags of the panel tree and neither adds the
	 * panel to the scene nor removes it. Focus returns to the scene only when the focused panel is
	 * hidden.
	 */
	private ScriptResult setPanelActive(Element2 node, byte[] script, int offset) {
		short panelId = GameConnection.readShort(script, offset);
		byte show = script[offset + 2];
		ScriptResult result = new ScriptResult();
		result.size = 5;
		Panel target;
		if(panelId == 0) {
			target = GameScene.findPanel(node);
		}
		else {
			target = this.engine.find(panelId);
		}
		if(target != null) {
			Element2.setActiveRecursive(target, show == 1);
			if(Engine.cursor.engine == target && show == 0) {
				Engine.cursor.engine = this.engine;
			}
		}
		return result;
	}

	/**
	 * A panel that is found is hidden. An id the scene does not resolve is fired as an event with
	 * the same id, and some ids fire only when the state they need is present.
	 */
	private ScriptResult closePanel(Element2 node, byte[] script, int offset) {
		short panelId = GameConnection.readShort(script, offset);
		ScriptResult result = new ScriptResult();
		result.size = 4;
		Panel target = this.engine.find(panelId);
		if(target != null) {
			target.hide();
			if(Engine.cursor.engine == target) {
				Engine.cursor.engine = this.engine;
			}
		}
		else {
			switch(panelId) {
				case 25:
					this.engine.trigger(25);
					break;
				case 97:
					this.engine.trigger(97);
					break;
				case 98:
					this.engine.trigger(98);
					break;
				case 101: {
					// The selected cell index is activeRow * columnCount + activeColumn: row 2,
					// column 1 in a 4-column grid is cell 9. Event 101 fires only for a cell
					// holding an Item whose bound is not 1.
					GridWidget grid = (GridWidget)Engine.sceneLoader.find((short)98).getChild(1);
					MenuItem cell = grid.getCell(grid.activeRow * grid.columnCount + grid.activeColumn);
					if(cell.tag != null && ((Item)cell.tag).bound != 1) {
						this.engine.trigger(101);
					}
					break;
				}
				case 103: {
					GridWidget grid = (GridWidget)Engine.sceneLoader.find((short)98).getChild(1);
					MenuItem cell = grid.getCell(grid.activeRow * grid.columnCount + grid.activeColumn);
					if(cell.tag == null) {
						break;
					}
					// Event 103 fires only when the selected Item's count is 2 or more.
					if(((Item)cell.tag).count >= 2) {
						this.engine.trigger(103);
					}
					break;
				}
				case 126:
					// Event 126 needs a tag on node, and events 135 and 147 need at least one row
					// in their grid.
					if(node.tag == null) {
						break;
					}
					this.engine.trigger(126);
					break;
				case 135:
					if(((GridWidget)Engine.sceneLoader.find((short)106).getChild(1)).rowCount == 0) {
						break;
					}
					this.engine.trigger(135);
					break;
				case 147:
					if(((GridWidget)Engine.sceneLoader.find((short)146).getChild(1)).rowCount == 0) {
						break;
					}
					this.engine.trigger(147);
					break;
				default:
					this.engine.trigger(panelId);
					break;
			}
		}
		return result;
	}

	/**
	 * Layout: child id byte, short row, short column; size 7. A ButtonCell (type -60) is resolved
	 * to the grid it holds.
	 */
	private ScriptResult selectCell(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 7;
		byte childId = script[offset];
		short row = GameConnection.readShort(script, offset + 1);
		short column = GameConnection.readShort(script, offset + 3);
		Element2 child = node.parent.getChild(childId);
		if(child != null) {
			GridWidget grid;
			if(child.type == -60) {
				grid = ((ButtonCell)child).cell;
			}
			else {
				grid = (GridWidget)child;
			}
			// -2 picks a random row or column
			if(row == -2) {
				row = (short)this.map.randomInt(0, grid.rowCount);
			}
			if(column == -2) {
				column = (short)this.map.randomInt(0, grid.columnCount);
			}
			// Coordinates outside the grid, including -1, are ignored rather than clamped.
			if(row < grid.rowCount && row >= 0 && column < grid.columnCount && column >= 0) {
				grid.selectCell(row, column);
			}
		}
		return result;
	}

	/**
	 * which 0 gives the active row and any other value the active column; child id 0 reads node
	 * itself.
	 */
	private static ScriptResult readSelection(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 4;
		byte childId = script[offset];
		byte which = script[offset + 1];
		Element2 child;
		if(childId != 0) {
			child = node.parent.getChild(childId);
		}
		else {
			child = node;
		}
		if(child != null) {
			GridWidget grid;
			if(child.type == -60) {
				grid = ((ButtonCell)child).cell;
			}
			else {
				grid = (GridWidget)child;
			}
			if(which == 0) {
				result.value = grid.activeRow;
			}
			else {
				result.value = grid.activeColumn;
			}
		}
		return result;
	}

	/**
	 * Sets touchable on node, or on one of its parent's children, from the second byte, where any
	 * non-zero value enables; a missing parent or child is skipped.
	 */
	private static ScriptResult setEnabled(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		byte childId = script[offset];
		if(childId == 0) {
			node.touchable = script[offset + 1] != 0;
		}
		else {
			ScrollContainer parent = node.parent;
			if(parent != null) {
				Element2 child = parent.getChild(childId);
				if(child != null) {
					child.touchable = script[offset + 1] != 0;
				}
			}
		}
		result.size = 4;
		return result;
	}

	/**
	 * Changes the active state recursively, then refreshes a root element directly or asks the
	 * parent to relayout.
	 */
	private static ScriptResult setVisible(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		byte childId = script[offset];
		if(childId == 0) {
			Element2.setActiveRecursive(node, script[offset + 1] != 0);
			if(node.parent == null) {
				((ScrollContainer)node).refresh();
			}
			else {
				ScrollContainer parent = node.parent;
				short left = node.originX;
				short top = node.contentY;
				short width = node.width;
				short height = node.height2;
				parent.onLayoutChanged();
			}
		}
		else {
			ScrollContainer parent = node.parent;
			if(parent != null) {
				Element2 child = parent.getChild(childId);
				if(child != null) {
					Element2.setActiveRecursive(child, script[offset + 1] != 0);
					short left = child.originX;
					short top = child.contentY;
					short width = child.width;
					short height = child.height2;
					parent.onLayoutChanged();
				}
			}
		}
		result.size = 4;
		return result;
	}

	/**
	 * Layout: short panel id, target child id byte, depth byte and depth path bytes; size is depth
	 * + 6. Each path byte selects a child id one level down, and the target is looked up in the
	 * last container reached.
	 */
	private ScriptResult findSpriteByPath(byte[] script, int offset, Element2[] found) {
		ScriptResult result = new ScriptResult();
		short panelId = GameConnection.readShort(script, offset);
		byte childId = script[offset + 2];
		byte depth = script[offset + 3];
		int cursor = offset + 4;
		result.size = depth + 6;
		ScrollContainer container = this.engine.find(panelId);
		int attempts = 0;
		// the panel may still be loading; poll for it up to 15 times
		while(container == null) {
			SystemClock.sleep(200L);
			container = this.engine.find(panelId);
			if(container != null) {
				continue;
			}
			attempts++;
			// After 15 failed polls, about 3 seconds of sleeping, the result returns with found[0]
			// untouched.
			if(attempts >= 15) {
				return result;
			}
		}
		for(int level = 0; level < depth; level++) {
			container = (ScrollContainer)container.getChild(script[cursor]);
			cursor++;
		}
		found[0] = container.getChild(childId);
		return result;
	}

	/**
	 * Layout: short child id (0 for node itself) and short position; size 6.
	 */
	private static ScriptResult setScrollPosition(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 6;
		short childId = GameConnection.readShort(script, offset);
		short position = GameConnection.readShort(script, offset + 2);
		ScrollContainer container;
		if(childId == 0) {
			container = (ScrollContainer)node;
		}
		else {
			container = (ScrollContainer)node.parent.getChild(childId);
		}
		if(container != null) {
			container.scrollPos = position;
			// Every child in the container's linked list from topTail is sent event code -14 with
			// the container's animation offsets.
			for(Element2 child = container.topTail; child != null; child = (Element2)child.next) {
				child.onEvent(container.animX, container.animY, -14, 0, container);
			}
			if(container.scrollBar != null) {
				container.scrollBar.scrollOffset = position;
			}
			// A root container refreshes itself, while a nested one recomputes its layout.
			if(container.parent == null) {
				container.refresh();
			}
			else {
				short left = container.originX;
				short top = container.contentY;
				short width = container.width;
				short height = container.height2;
				container.onLayoutChanged();
			}
			return result;
		}
		return result;
	}

	// Assembles a new script from literal, variable and computed values, then runs it.
	private ScriptResult buildAndRun(Element2 node, byte[] script, int param, short subParam, int offset) {
		ScriptResult result = new ScriptResult();
		// The built instruction gets its own 512-byte buffer; its first two bytes, copied from the
		// operands, are the opcode it will run.
		byte[] built = new byte[512];
		short length = 2;
		built[0] = script[offset];
		built[1] = script[offset + 1];
		byte argCount = script[offset + 2];
		byte[] widths = new byte[argCount];
		System.arraycopy(script, offset + 3, widths, 0, argCount);
		int cursor = offset + 3 + argCount;
		// Size so far counts the opcode 2, built opcode 2, argument count 1, argCount width bytes
		// and source count 1. Each source then adds its source byte and its operand.
		result.size = argCount + 6;
		byte sourceCount = script[cursor];
		cursor++;
		// widths is indexed by source position, so the source count must not exceed argCount.
		for(byte index = 0; index < sourceCount; index++) {
			int valuePos = cursor + 1;
			byte source = script[cursor];
			result.size++;
			switch(source) {
				case 0: {
					// A literal always occupies 4 script bytes; widths 0, 1 and 2 copy its last 1,
					// 2 or all 4 bytes into the built instruction.
					switch(widths[index]) {
						case 0:
							built[length++] = script[valuePos + 3];
							break;
						case 1:
							built[length++] = script[valuePos + 2];
							built[length++] = script[valuePos + 3];
							break;
						case 2:
							built[length++] = script[valuePos];
							built[length++] = script[valuePos + 1];
							built[length++] = script[valuePos + 2];
							built[length++] = script[valuePos + 3];
							break;
						default:
							break;
					}
					cursor = valuePos + 4;
					result.size += 4;
					break;
				}
				case 1: {
					cursor = valuePos + 1;
					// Variables are written high byte first, in as many bytes as the width gives:
					// 300 with width 1 gives 0x01 0x2C, and with width 0 only the low byte 0x2C.
					int value = GameScene.bucketCounts[script[valuePos]];
					result.size++;
					switch(widths[index]) {
						case 0:
							built[length] = (byte)value;
							length++;
							break;
						case 1: {
							short shortValue = (short)value;
							built[length++] = (byte)(shortValue >>> 8 & 0xff);
							built[length++] = (byte)(shortValue & 0xff);
							break;
						}
						case 2:
							built[length++] = (byte)(value >>> 24 & 0xff);
							built[length++] = (byte)(value >>> 16 & 0xff);
							built[length++] = (byte)(value >>> 8 & 0xff);
							built[length++] = (byte)(value & 0xff);
							break;
						default:
							break;
					}
					break;
				}
				case 2: {
					cursor = valuePos + 1;
					int value = GameScene.bucketIds[script[valuePos]];
					result.size++;
					switch(widths[index]) {
						case 0:
							built[length] = (byte)value;
							length++;
							break;
						case 1: {
							short shortValue = (short)value;
							built[length++] = (byte)(shortValue >>> 8 & 0xff);
							built[length++] = (byte)(shortValue & 0xff);
							break;
						}
						case 2:
							built[length++] = (byte)(value >>> 24 & 0xff);
							built[length++] = (byte)(value >>> 16 & 0xff);
							built[length++] = (byte)(value >>> 8 & 0xff);
							built[length++] = (byte)(value & 0xff);
							break;
						default:
							break;
					}
					break;
				}
				case 3: {
					short exprLength = GameConnection.readShort(script, valuePos);
					int exprStart = valuePos + 2;
					result.size += exprLength + 2;
					ScriptResult sub = this.executeRange(node, script, exprStart, exprLength, param, subParam);
					if(sub != null) {
						int value = sub.value;
						switch(widths[index]) {
							case 0:
								built[length] = (byte)value;
								length++;
								break;
							case 1: {
								short shortValue = (short)value;
								built[length++] = (byte)(shortValue >>> 8 & 0xff);
								built[length++] = (byte)(shortValue & 0xff);
								break;
							}
							case 2:
								built[length++] = (byte)(value >>> 24 & 0xff);
								built[length++] = (byte)(value >>> 16 & 0xff);
								built[length++] = (byte)(value >>> 8 & 0xff);
								built[length++] = (byte)(value & 0xff);
								break;
							default:
								break;
						}
					}
					cursor = exprStart + exprLength;
					break;
				}
				default:
					cursor = valuePos;
					break;
			}
		}
		// The built bytes run as a script of their own; their result is discarded and this
		// instruction's value is not set. Example: widths {1, 2} with a literal, then a
		// bucketCounts source, build 2 + 2 + 4 = 8 bytes from 8 + 5 + 2 = 15 script bytes.
		this.executeRange(node, built, 0, length, param, subParam);
		return result;
	}

	/**
	 * Fills children 1 and 2 of a Panel node from the stored "user" and "pass" records; the second
	 * is read only when the first exists.
	 */
	private static ScriptResult fillLogin(Element2 node) {
		ScriptResult result = new ScriptResult();
		result.size = 2;
		byte[] user = GameConnection.readRecord("user");
		if(user != null) {
			Panel form = (Panel)node;
			TextField userField = (TextField)form.getChild(1);
			TextField passField = (TextField)form.getChild(2);
			userField.setValue(GameConnection.decodeUnicode(user, 0, user.length), true);
			byte[] pass = GameConnection.readRecord("pass");
			if(pass != null) {
				passField.setValue(GameConnection.decodeUnicode(pass, 0, pass.length), true);
			}
		}
		return result;
	}

	private static ScriptResult setPhoneNumber(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		byte childId = script[offset];
		String number = GameConnection.readUnicodeString(script, offset + 1);
		// Size counts the opcode, the child id byte and the string with its two trailing bytes, so
		// an 11-digit number takes 27 bytes.
		result.size = number.length() * 2 + 3 + 2;
		// a short value names the child that holds the number
		if(number.length() <= 3) {
			int sourceId;
			// Text that is not a number gives id 0, and id 0 or a missing child ends the
			// instruction with nothing changed.
			try {
				sourceId = Integer.parseInt(number);
			}
			catch(Exception e) {
				e.printStackTrace();
				sourceId = 0;
			}
			if(sourceId == 0) {
				return result;
			}
			Element2 source = node.parent.getChild(sourceId);
			if(source == null) {
				return result;
			}
			number = source.caption;
		}
		if(childId > 0) {
			node = node.parent.getChild(childId);
			if(node == null) {
				return result;
			}
		}
		// The number must be exactly 11 characters long; otherwise a fixed message is shown and no
		// timer changes.
		if(number.length() != 11) {
			Player.showMessage("\u8bf7\u8f93\u516511\u4f4d\u957f\u5ea6\u7684\u624b\u673a\u53f7\uff01", 0);
		}
		else if(node.tag == null) {
			// The first valid number creates a VerifyCodeTimer kept in the node's tag. Later
			// numbers update its phone and, when secondsLeft is -1, call getStatValue on it again.
			node.tag = new VerifyCodeTimer(node, number);
		}
		else {
			((VerifyCodeTimer)node.tag).phone = number;
			if(((VerifyCodeTimer)node.tag).secondsLeft == -1) {
				((VerifyCodeTimer)node.tag).getStatValue(null, (short)0);
			}
		}
		return result;
	}

	private static ScriptResult startCountdown(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		byte childId = script[offset];
		int duration = GameConnection.readInt(script, offset + 1);
		byte unit = script[offset + 5];
		short tickEvent = GameConnection.readShort(script, offset + 6);
		short endEvent = GameConnection.readShort(script, offset + 8);
		byte mode = script[offset + 10];
		// Layout: child id byte, int duration, unit byte, two shorts and a mode byte; size 13.
		result.size = 13;
		Element2 target;
		if(childId > 0) {
			target = node.parent.getChild(childId);
			if(target == null) {
				return result;
			}
		}
		else {
			target = node;
		}
		// The first call stores a new CountdownTimer in the tag; later calls reuse it, overwrite
		// its settings and restart it.
		if(target.tag == null) {
			target.tag = new CountdownTimer(target, duration, unit, tickEvent, endEvent, mode);
		}
		else {
			CountdownTimer timer = (CountdownTimer)target.tag;
			timer.unit = unit;
			timer.itemId = tickEvent;
			timer.itemCount = endEvent;
			timer.slot = mode;
			// unit 0 counts seconds, otherwise minutes
			if(unit == 0) {
				// 30 seconds gives 30000 ms and 2 minutes gives 120000 ms; the int product
				// overflows above 2147483 seconds or 35791 minutes.
				timer.durationMs = duration * 1000;
			}
			else {
				timer.durationMs = 60000 * duration;
			}
			timer.restart();
		}
		return result;
	}

	private static ScriptResult setNumber(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short childId = GameConnection.readShort(script, offset);
		int number = GameConnection.readInt(script, offset + 2);
		Element2 target;
		if(childId > 0) {
			target = node.parent.getChild(childId);
		}
		else {
			target = node;
		}
		result.size = 8;
		// How the number is shown depends on the target type: -62 and -53 store it in a frame
		// field truncated to a byte (300 becomes 44), while -57 and -51 show it as text; other
		// types are left unchanged.
		switch(target.type) {
			case -62:
				((AnimSprite)target).frameNum = (byte) number;
				break;
			case -57:
				((TextLabel)target).setCaption(String.valueOf(number));
				break;
			case -53:
				((FrameSprite)target).currentFrame = (byte) number;
				break;
			case -51:
				((TextBlock)target).setCaption(String.valueOf(number));
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Cancels the sprite's scheduled effect, if any, and returns its frameNum; a missing child
	 * does not set value.
	 */
	private static ScriptResult stopAnimation(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short childId = GameConnection.readShort(script, offset);
		AnimSprite sprite;
		if(childId == 0) {
			sprite = (AnimSprite)node;
		}
		else {
			sprite = (AnimSprite)node.parent.getChild(childId);
		}
		result.size = 4;
		if(sprite != null) {
			if(sprite.effectHandle != null) {
				TaskScheduler.cancel(sprite.effectHandle);
				sprite.effectHandle = null;
			}
			result.value = sprite.frameNum;
		}
		return result;
	}

	private static ScriptResult runActivityCommand(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		String command = GameConnection.readAsciiString(script, offset);
		// Size counts the opcode, one byte per ASCII character and one more byte, so a 5-character
		// command takes 8 bytes.
		result.size = command.length() + 2 + 1;
		MainActivity.runCommand(command);
		return result;
	}

	private static ScriptResult quit() {
		ScriptResult result = new ScriptResult();
		// Platform 0 asks for confirmation through QuitDialog, and any other platform exits at
		// once.
		if(Engine.platform == 0) {
			QuitDialog.show();
		}
		else {
			MainActivity.exitGame();
		}
		result.size = 2;
		return result;
	}

	/**
	 * Consumes the opcode and four operand bytes without acting on them.
	 */
	private static ScriptResult skip() {
		ScriptResult result = new ScriptResult();
		result.size = 6;
		return result;
	}

	private ScriptResult checkLevel(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		// value is 1 when the level required by the script is at or below the player's level: a
		// requirement of 20 passes at level 20.
		if(GameConnection.readShort(script, offset) <= this.scene.player.level) {
			result.value = 1;
		}
		else {
			result.value = 0;
		}
		result.size = 4;
		return result;
	}

	private static ScriptResult setFocusable(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		// Only a byte of exactly 1 makes node touchable.
		node.touchable = script[offset] == 1;
		result.size = 3;
		return result;
	}

	private ScriptResult sendEmpty(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short group = GameConnection.readShort(script, offset);
		short command = GameConnection.readShort(script, offset + 2);
		byte flag = script[offset + 4];
		// Layout: short group, short command, flag byte; the packet carries no body.
		this.codec.sendPacket(group, command, flag, null);
		result.size = 7;
		return result;
	}

	private ScriptResult sendActionRequest(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short actionId = GameConnection.readShort(script, offset);
		byte type = script[offset + 2];
		// A type 3 action sent while the player is moving first stops the movement and waits 400
		// ms before the request goes out.
		if(type == 3 && Player.moveState == 1) {
			this.scene.stopMoving();
			Engine.pause(400);
		}
		this.codec.sendAction(actionId, type);
		result.size = 5;
		return result;
	}

	private ScriptResult sendEmptyRequest(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short requestId = GameConnection.readShort(script, offset);
		this.codec.sendRequest(requestId, null);
		result.size = 4;
		return result;
	}

	private ScriptResult sendIntRequest(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short requestId = GameConnection.readShort(script, offset);
		int number = GameConnection.readInt(script, offset + 2);
		byte[] body = new byte[4];
		// The int is written into a 4-byte body by GameConnection.write; size 8.
		GameConnection.write(number, body, 0);
		this.codec.sendRequest(requestId, body);
		result.size = 8;
		return result;
	}

	private ScriptResult showPlayerName(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		byte type = script[offset];
		TextBlock block = (TextBlock)node;
		switch(type) {
			// Only type 1 changes the caption, setting it to the player's name; other types leave
			// it as it is.
			case 1:
				block.caption = this.scene.playerName;
				break;
			default:
				break;
		}
		result.size = 3;
		return result;
	}

	private static ScriptResult sleep(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 6;
		// Blocks the calling thread for the 4-byte millisecond count through SystemClock.sleep.
		SystemClock.sleep(GameConnection.readInt(script, offset));
		return result;
	}

	private ScriptResult showQuestProgress(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short questId = GameConnection.readShort(script, offset);
		byte index = script[offset + 2];
		TextBlock block = (TextBlock)node;
		TextNode entry = this.scene.player.positiveHead;
		// Walks the quest list for questId; the first match shows owned/required for the item at
		// index, for example "3/5". No match leaves the caption as it was.
		while(entry != null) {
			if(entry.questId != questId) {
				entry = entry.next;
				continue;
			}
			short itemId = entry.requiredItems[index];
			short required = entry.requiredCounts[index];
			short owned = this.scene.player.countItemsById(itemId);
			block.caption = new StringBuilder(String.valueOf(owned)).append("/").append(required).toString();
			break;
		}
		result.size = 5;
		return result;
	}

	/**
	 * Consumes only the opcode and does not set value.
	 */
	private static ScriptResult readTag(Element2 node) {
		ScriptResult result = new ScriptResult();
		Object tag = node.tag;
		result.size = 2;
		return result;
	}

	/**
	 * Copies the item in the selected cell of child 1 of panel 98 into child 1 of this form, as
	 * both caption and tag; an empty cell changes nothing.
	 */
	private static ScriptResult showSelectedItem(Element2 node) {
		ScriptResult result = new ScriptResult();
		PacketHandler handler = GameScene.mapRenderer.player;
		Panel form = (Panel)node;
		GridWidget grid = (GridWidget)Engine.sceneLoader.find((short)98).getChild(1);
		MenuItem cell = grid.getCell(grid.activeRow * grid.columnCount + grid.activeColumn);
		if(cell.tag != null) {
			Item item = (Item)cell.tag;
			TextBlock block = (TextBlock)form.getChild(1);
			block.caption = item.name;
			block.tag = item;
		}
		result.size = 2;
		return result;
	}

	private static ScriptResult showShopItem(Element2 node) {
		ScriptResult result = new ScriptResult();
		PacketHandler handler = GameScene.mapRenderer.player;
		Panel form = (Panel)node;
		Panel shop = Engine.sceneLoader.find((short)106);
		GridWidget grid = (GridWidget)shop.getChild(1);
		// The goods come from column 0 of the active row and are kept on both the shop panel and
		// the name block.
		Metrics goods = (Metrics)grid.cells[grid.activeRow][0].tag;
		shop.tag = goods;
		TextBlock block = (TextBlock)form.getChild(1);
		block.caption = goods.name;
		block.tag = goods;
		Element2 button = form.getChild(2);
		// dataA is the byte script that triggerChild hands to netHandler.dispatch, so this
		// overwrites that script's bytes from offset 7. In a script that starts with opcode 512,
		// offset 7 is its int operand (2 opcode + 2 group + 2 command + 1 flag).
		GameConnection.write(goods.goodsId, button.dataA, 7);
		((TextField)form.getChild(10)).setText(String.valueOf(goods.count), -16777216);
		result.size = 2;
		return result;
	}

	private static ScriptResult showStoreItem(Element2 node) {
		ScriptResult result = new ScriptResult();
		PacketHandler handler = GameScene.mapRenderer.player;
		Panel form = (Panel)node;
		Panel store = Engine.sceneLoader.find((short)146);
		GridWidget grid = (GridWidget)store.getChild(1);
		Metrics goods = (Metrics)grid.cells[grid.activeRow][0].tag;
		store.tag = goods;
		TextBlock block = (TextBlock)form.getChild(1);
		block.caption = goods.name;
		block.tag = goods;
		// Both buttons get the goods id written at offset 7 of their scripts, as opcode 580 does
		// for its single button.
		Element2 firstButton = form.getChild(2);
		GameConnection.write(goods.goodsId, firstButton.dataA, 7);
		Element2 secondButton = form.getChild(4);
		GameConnection.write(goods.goodsId, secondButton.dataA, 7);
		result.size = 2;
		return result;
	}

	private static ScriptResult endMarker() {
		ScriptResult result = new ScriptResult();
		result.size = 2;
		return result;
	}

	private ScriptResult sendGridCommand(Element2 node) {
		ScriptResult result = new ScriptResult();
		result.size = 2;
		// The SlotData comes from the parent panel's tag, which opcode 574 sets when it opens the
		// dialog.
		SlotData record = (SlotData)((Panel)node.parent).tag;
		byte choice = -1;
		// With listenerArg 1, node is a grid, and the code of the ChoiceOption in its selected
		// cell is sent; otherwise the choice is -1.
		if(node.listenerArg == 1) {
			GridWidget grid = (GridWidget)node;
			choice = ((ChoiceOption)(grid.activeRow >= 0 && grid.activeColumn >= 0 ? grid.cells[grid.activeRow][grid.activeColumn] : null).tag).code;
		}
		this.codec.sendPacket(record.x, record.y, record.flags, choice);
		return result;
	}

	private ScriptResult sendItemAmount(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 4;
		Panel form = (Panel)node.parent;
		Item item = (Item)((TextBlock)form.getChild(1)).tag;
		TextField amountField = (TextField)form.getChild(10);
		// An empty amount shows the field's hint text in an error dialog and sends nothing.
		if(amountField.caption.length() == 0) {
			SimpleDialog.show("\u51fa\u9519\u5566", amountField.hintText, (byte)-1);
		}
		else {
			short command = GameConnection.readShort(script, offset);
			int amount = Integer.parseInt(amountField.caption);
			// Body: item id at 0, slot byte at 2 and the 4-byte amount at 3, 7 bytes in all.
			byte[] body = new byte[7];
			GameConnection.write(item.itemId, body, 0);
			body[2] = item.slot;
			GameConnection.write(amount, body, 3);
			this.codec.sendPacket((short)0, command, (byte)1, body);
		}
		return result;
	}

	private ScriptResult sendCountedItem(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 4;
		Panel form = (Panel)node.parent;
		Metrics goods = (Metrics)((TextBlock)form.getChild(1)).tag;
		TextField amountField = (TextField)form.getChild(10);
		if(amountField.caption.length() == 0) {
			SimpleDialog.show("\u51fa\u9519\u5566", amountField.hintText, (byte)-1);
		}
		else {
			short amount = (short)Integer.parseInt(amountField.caption);
			// Accepts amounts from 1 to goods.count inclusive. Only then is the packet sent and
			// the form closed; otherwise a fixed error dialog is shown.
			if(amount > 0 && amount <= goods.count) {
				// Body: goods id at 0 and the short amount at 4, 6 bytes in all.
				byte[] body = new byte[6];
				short command = GameConnection.readShort(script, offset);
				GameConnection.write(goods.goodsId, body, 0);
				GameConnection.write(amount, body, 4);
				this.codec.sendPacket((short)0, command, (byte)1, body);
				form.close();
			}
			else {
				SimpleDialog.show("\u51fa\u9519\u5566", "\u8bf7\u8f93\u5165\u5408\u7406\u7684\u6570\u91cf", (byte)-1);
			}
		}
		return result;
	}

	private ScriptResult searchSellItems(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 4;
		Panel form = (Panel)node.parent;
		Element2 keywordField = form.getChild(10);
		Element2 typeField = form.getChild(11);
		Element2 qualityField = form.getChild(12);
		Element2 categoryField = form.getChild(13);
		Element2 minField = form.getChild(14);
		Element2 maxField = form.getChild(15);
		String keyword = keywordField.caption.trim();
		// the placeholder text means no keyword
		if(keyword.equals("\u5173\u952e\u5b57")) {
			keyword = "";
		}
		byte minValue = -1;
		byte typeId = -1;
		byte qualityId = -1;
		byte categoryId = -1;
		byte maxValue;
		// Values are read in order, and the first failure keeps those already read and sets
		// maxValue to -1: a bad minimum keeps type, quality and category, while minValue and
		// maxValue both stay -1.
		try {
			typeId = ((byte[])typeField.tag)[0];
			qualityId = ((byte[])qualityField.tag)[0];
			categoryId = ((byte[])categoryField.tag)[0];
			minValue = (byte)Integer.parseInt(minField.caption);
			maxValue = (byte)Integer.parseInt(maxField.caption);
		}
		catch(Exception e) {
			// In debug mode the exception and every stack frame are joined into one line, which is
			// sent as a chat message and printed to stderr.
			if(Engine.debugMode) {
				StackTraceElement[] stackTrace = e.getStackTrace();
				String trace = "On_SearchSellItem:" + e.toString() + ":==>";
				for(int index = 0; index < stackTrace.length; index++) {
					trace = new StringBuilder(String.valueOf(trace)).append(stackTrace[index].getClassName()).append(".")
							.append(stackTrace[index].getMethodName()).append("()[").append(stackTrace[index].getLineNumber())
							.append("].").toString();
				}
				GameScene.mapRenderer.player.sendChatMessage(trace, 0);
				System.err.println(trace);
			}
			maxValue = -1;
		}
		// Body: type, quality, category, minimum and maximum bytes, then the keyword as UTF-16
		// with two extra bytes; an empty keyword gives 7 bytes.
		byte[] body = new byte[keyword.length() * 2 + 5 + 2];
		body[0] = typeId;
		body[1] = qualityId;
		body[2] = categoryId;
		body[3] = minValue;
		body[4] = maxValue;
		GameConnection.writeUnicode(keyword, body, 5);
		short command = GameConnection.readShort(script, offset);
		this.codec.sendPacket((short)0, command, (byte)1, body);
		return result;
	}

	private static ScriptResult showTip(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		byte type = script[offset];
		String text = GameConnection.readUnicodeString(script, offset + 1);
		Player.showMessage(text, type);
		// Size counts the opcode, the type byte and the string with two trailing bytes, so a
		// 4-character tip takes 13 bytes.
		result.size = text.length() * 2 + 3 + 2;
		return result;
	}

	private static ScriptResult showEntryName(Element2 node) {
		ScriptResult result = new ScriptResult();
		// The entry is the tag of the form's lastNode. Its label goes to child 1 of the panel held
		// in child 1, and that panel takes the entry as its tag.
		NamedEntry entry = (NamedEntry)((Element2)((Panel)node).lastNode).tag;
		Panel details = (Panel)((Panel)node).getChild(1);
		((TextField)details.getChild(1)).setText(entry.label, -16777216);
		details.tag = entry;
		result.size = 2;
		return result;
	}

	private static ScriptResult showApplicant(Element2 node) {
		ScriptResult result = new ScriptResult();
		Panel form = (Panel)node;
		GridWidget grid = (GridWidget)form.lastNode;
		// The applicant is the tag of column 0 of the active row in the form's lastNode grid. Its
		// value is written into the scripts of children 2, 3, 6 and 7 at offset 7 and of child 4
		// at offset 5, and children 5 and 8 keep the applicant as their tag.
		ApplicantInfo applicant = (ApplicantInfo)grid.cells[grid.activeRow][0].tag;
		((TextBlock)form.getChild(1)).caption = applicant.label;
		Element2 second = form.getChild(2);
		GameConnection.write(applicant.value, second.dataA, 7);
		Element2 third = form.getChild(3);
		GameConnection.write(applicant.value, third.dataA, 7);
		Element2 fourth = form.getChild(4);
		GameConnection.write(applicant.value, fourth.dataA, 5);
		form.getChild(5).tag = applicant;
		Element2 sixth = form.getChild(6);
		GameConnection.write(applicant.value, sixth.dataA, 7);
		Element2 seventh = form.getChild(7);
		GameConnection.write(applicant.value, seventh.dataA, 7);
		form.getChild(8).tag = applicant;
		result.size = 2;
		return result;
	}

	private static ScriptResult resetSelection() {
		ScriptResult result = new ScriptResult();
		// Calls selectItem with 0 as opcode 2 does, without that opcode's disconnects; one operand
		// byte is skipped.
		MainActivity.instance.selectItem((short)0);
		result.size = 3;
		return result;
	}

	/**
	 * Consumes only the opcode, as opcodes 529, 530 and 593 also do.
	 */
	private static ScriptResult skipStep() {
		ScriptResult result = new ScriptResult();
		result.size = 2;
		return result;
	}

	private static ScriptResult skipMarker() {
		ScriptResult result = new ScriptResult();
		result.size = 2;
		return result;
	}

	private static ScriptResult skipCommand() {
		ScriptResult result = new ScriptResult();
		result.size = 2;
		return result;
	}

	private static ScriptResult showEntryRef(Element2 node) {
		ScriptResult result = new ScriptResult();
		Panel form = (Panel)node;
		// The SaveSlot comes from lastNode's tag. Its entry is shown in child 1 and kept on child
		// 2, and its index is written at offset 7 of the scripts of children 3, 4 and 5.
		SaveSlot ref = (SaveSlot)((Element2)form.lastNode).tag;
		((TextBlock)form.getChild(1)).caption = ref.entry.title;
		form.getChild(2).tag = ref.entry;
		Element2 third = form.getChild(3);
		GameConnection.write(ref.index, third.dataA, 7);
		Element2 fourth = form.getChild(4);
		GameConnection.write(ref.index, fourth.dataA, 7);
		Element2 fifth = form.getChild(5);
		GameConnection.write(ref.index, fifth.dataA, 7);
		result.size = 2;
		return result;
	}

	private ScriptResult showVoiceTip(Element2 node) {
		ScriptResult result = new ScriptResult();
		Panel popup = (Panel)node;
		PacketHandler handler = this.scene.player;
		AnimSprite anchor = (AnimSprite)popup.lastNode;
		if(anchor.tag != null) {
			short x = anchor.startX;
			// x comes from the anchor's left, and y starts just below the anchor. Example: an
			// anchor at startY 400 with height 40 and a popup 100 high on a 480-high screen give y
			// 440; 540 exceeds 480, so the popup moves to 300, and its bottom meets the anchor's
			// top.
			short y = (short)(anchor.startY + anchor.height2);
			// show above the anchor when it would run off the bottom of the screen
			popup.moveTo(x, popup.height2 + y > Engine.screenHeight ? (short)(y - anchor.height2 - popup.height2) : y);
			VoiceTag voice = (VoiceTag)anchor.tag;
			((TextBlock)popup.getChild(1)).caption = voice.label;
			Element2 button = popup.getChild(2);
			// The button script gets 0 at offset 8 and the voice kind at byte 12.
			GameConnection.write(0, button.dataA, 8);
			button.dataA[12] = voice.kind;
		}
		result.size = 2;
		return result;
	}

	private ScriptResult showGlyphTip(Element2 node) {
		ScriptResult result = new ScriptResult();
		Panel popup = (Panel)node;
		PacketHandler handler = this.scene.player;
		AnimSprite anchor = (AnimSprite)popup.lastNode;
		// Places the popup as showVoiceTip does, then writes the glyph's owner id at offset 8 and
		// its type at byte 12 of the button script.
		if(anchor.tag != null) {
			short x = anchor.startX;
			short y = (short)(anchor.startY + anchor.height2);
			popup.moveTo(x, popup.height2 + y > Engine.screenHeight ? (short)(y - anchor.height2 - popup.height2) : y);
			Glyph glyph = (Glyph)anchor.tag;
			((TextBlock)popup.getChild(1)).caption = glyph.text;
			Element2 button = popup.getChild(2);
			GameConnection.write(glyph.ownerId, button.dataA, 8);
			button.dataA[12] = glyph.type;
		}
		result.size = 2;
		return result;
	}

	private static ScriptResult showOwnerEntry(Element2 node) {
		ScriptResult result = new ScriptResult();
		Panel form = (Panel)node;
		// The entry is the tag of the TextLabel2 that owns the form's lastNode. Its value goes to
		// offset 7 of the scripts of children 2, 3 and 4, and child 5 keeps the entry as its tag.
		NamedEntry entry = (NamedEntry)((TextLabel2)((TextField)form.lastNode).owner).tag;
		((TextBlock)form.getChild(1)).caption = entry.label;
		Element2 second = form.getChild(2);
		GameConnection.write(entry.value, second.dataA, 7);
		Element2 third = form.getChild(3);
		GameConnection.write(entry.value, third.dataA, 7);
		Element2 fourth = form.getChild(4);
		GameConnection.write(entry.value, fourth.dataA, 7);
		form.getChild(5).tag = entry;
		result.size = 2;
		return result;
	}

	private static ScriptResult openSystemMenu() {
		ScriptResult result = new ScriptResult();
		result.size = 2;
		MenuScreen.show();
		return result;
	}

	private static ScriptResult openNumberInput(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short childId = GameConnection.readShort(script, offset);
		byte mode = script[offset + 2];
		result.size = 5;
		// Child id 0 opens number input for node itself, which must be a TextField.
		if(childId == 0) {
			NumberInputScreen.show((TextField)node, (int)mode);
		}
		else {
			NumberInputScreen.show((TextField)node.parent.getChild(childId), (int)mode);
		}
		return result;
	}

	private ScriptResult toggleMenu(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		// Selector 0 only updates the controller. Any other value shows the main menu, opening
		// window 91 when the menu has no root yet or reactivating a hidden root, and then hides
		// the sender panel.
		if(script[offset] == 0) {
			this.engine.controller.update();
		}
		else {
			MainMenuPanel menu = this.engine.controller;
			if(menu.rootNode == null) {
				Engine.openWindow(91, (byte)2, 0, menu, (short)0, (byte)1, (byte)3);
			}
			else if(!menu.rootNode.visible) {
				Element2.setActiveRecursive(menu.rootNode, true);
				menu.game.activateSprite(menu.rootNode, true);
			}
			menu.toast.player.sender.hide();
		}
		result.size = 3;
		return result;
	}

	/**
	 * Sends a close-window request for the short id through codec; opcode 520 requests an open the
	 * same way.
	 */
	private ScriptResult closeServerWindow(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short windowId = GameConnection.readShort(script, offset);
		this.codec.sendCloseWindow(windowId);
		result.size = 4;
		return result;
	}

	private ScriptResult openServerWindow(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short windowId = GameConnection.readShort(script, offset);
		this.codec.sendOpenWindow(windowId);
		result.size = 4;
		return result;
	}

	private ScriptResult sendIntPacket(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short group = GameConnection.readShort(script, offset);
		short command = GameConnection.readShort(script, offset + 2);
		byte flag = script[offset + 4];
		int number = GameConnection.readInt(script, offset + 5);
		byte[] body = new byte[4];
		GameConnection.write(number, body, 0);
		this.codec.sendPacket(group, command, flag, body);
		// Layout: short group, short command, flag byte and a 4-byte int sent as the body; size
		// 11.
		result.size = 11;
		return result;
	}

	private ScriptResult sendTagBytes(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short group = GameConnection.readShort(script, offset);
		short command = GameConnection.readShort(script, offset + 2);
		byte flag = script[offset + 4];
		byte childId = script[offset + 5];
		result.size = 8;
		byte[] body = null;
		// The body is the byte array in the tag of node (id 0) or of the child; a missing child
		// sends the packet with a null body.
		if(childId == 0) {
			body = (byte[])node.tag;
		}
		else {
			Element2 child = node.parent.getChild(childId);
			if(child != null) {
				body = (byte[])child.tag;
			}
		}
		this.codec.sendPacket(group, command, flag, body);
		return result;
	}

	private ScriptResult sendFormValues(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short group = GameConnection.readShort(script, offset);
		short command = GameConnection.readShort(script, offset + 2);
		byte flag = script[offset + 4];
		byte fieldCount = script[offset + 5];
		int cursor = offset + 6;
		ScrollContainer parent = node.parent;
		ScrollContainer form = parent == null ? (ScrollContainer)node : parent;
		byte[] buffer = new byte[256];
		int length = 0;
		// Fields are encoded in the order of their ids into a 256-byte buffer. Missing children
		// add nothing, and the body is trimmed to the bytes written.
		for(int index = 0; index < fieldCount; index++) {
			Element2 field = form.getChild(script[cursor]);
			cursor++;
			if(field != null) {
				switch(field.type) {
					// Type -62 sends the animation index, then the frame number, two bytes each.
					case -62: {
						AnimSprite sprite = (AnimSprite)field;
						GameConnection.write(sprite.animIndex, buffer, length);
						length += 2;
						GameConnection.write(sprite.frameNum, buffer, length);
						length += 2;
						break;
					}
					case -61: {
						ListCell box = (ListCell)field;
						// A ListCell in mode 0 sends its flipped flag as a 4-byte 1 or 0; other
						// modes send groupIndex as a 4-byte int.
						if(box.mode == 0) {
							GameConnection.write(box.flipped ? 1 : 0, buffer, length);
							length += 4;
							break;
						}
						GameConnection.write((int)box.groupIndex, buffer, length);
						length += 4;
						break;
					}
					// Grids, whether held directly (-59) or inside a ButtonCell (-60), send the
					// active row and column, two bytes each.
					case -60: {
						ButtonCell cell = (ButtonCell)field;
						GameConnection.write(cell.cell.activeRow, buffer, length);
						length += 2;
						GameConnection.write(cell.cell.activeColumn, buffer, length);
						length += 2;
						break;
					}
					case -59: {
						GridWidget grid = (GridWidget)field;
						GameConnection.write(grid.activeRow, buffer, length);
						length += 2;
						GameConnection.write(grid.activeColumn, buffer, length);
						length += 2;
						break;
					}
					case -58: {
						GameConnection.writeUnicode(field.caption, buffer, length);
						// Text fields send the caption as UTF-16 plus two bytes, so "abc" adds 8
						// bytes.
						length = field.caption.length() * 2 + 2 + length;
						break;
					}
					default: {
						GameConnection.writeUnicode(field.caption, buffer, length);
						length = field.caption.length() * 2 + 2 + length;
						break;
					}
				}
			}
		}
		byte[] body = new byte[length];
		System.arraycopy(buffer, 0, body, 0, length);
		this.codec.sendPacket(group, command, flag, body);
		// Size counts opcode 2, group 2, command 2, flag 1, count 1 and one byte per field id, so
		// three fields take 11.
		result.size = fieldCount + 8;
		return result;
	}

	private ScriptResult sendRootId(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short group = GameConnection.readShort(script, offset);
		short command = GameConnection.readShort(script, offset + 2);
		byte flag = script[offset + 4];
		result.size = 7;
		// The id comes from the root element's tag and must be a Long. Any other tag type is
		// caught and reported through the cursor with a fixed message, and no packet is sent.
		for(; node.parent != null; node = node.parent) {}
		if(node.tag != null) {
			try {
				long id = (Long)node.tag;
				byte[] body = new byte[8];
				GameConnection.write(id, body, 0);
				this.codec.sendPacket(group, command, flag, body);
			}
			catch(Exception e) {
				e.printStackTrace(System.err);
				Engine.cursor.setText("\u6307\u4ee4\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
			}
		}
		return result;
	}

	private ScriptResult sendTargetId(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short group = GameConnection.readShort(script, offset);
		short command = GameConnection.readShort(script, offset + 2);
		byte flag = script[offset + 4];
		short level = GameConnection.readShort(script, offset + 5);
		BaseSprite target = this.scene.targetSprite;
		// Sends the selected target's uid only when the target is of type 1 at the given level;
		// otherwise a fixed message goes to the cursor.
		if(target != null && target.type == 1 && target.level == level) {
			byte[] body = new byte[8];
			GameConnection.write(target.uid, body, 0);
			this.codec.sendPacket(group, command, flag, body);
		}
		else {
			Engine.cursor.setText("\u6307\u4ee4\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
		}
		result.size = 9;
		return result;
	}

	private static ScriptResult selectGridRow(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		byte childId = script[offset];
		short row = GameConnection.readShort(script, offset + 1);
		GridWidget grid;
		if(childId == 0) {
			grid = (GridWidget)node;
		}
		else {
			grid = (GridWidget)node.parent.getChild(childId);
		}
		// Row 0 keeps the current active row, and the column is always set to 0.
		grid.selectCell(row == 0 ? grid.activeRow : row, (short) 0);
		result.size = 5;
		return result;
	}

	private ScriptResult sendRoleData(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short group = GameConnection.readShort(script, offset);
		short command = GameConnection.readShort(script, offset + 2);
		byte flag = script[offset + 4];
		// The player's role data is sent as the body as it stands.
		this.codec.sendPacket(group, command, flag, this.scene.roleData);
		result.size = 7;
		return result;
	}

	private ScriptResult sendNamedNumber(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short group = GameConnection.readShort(script, offset);
		short command = GameConnection.readShort(script, offset + 2);
		byte flag = script[offset + 4];
		byte nameId = script[offset + 5];
		String name = node.parent.getChild(nameId).caption;
		byte numberId = script[offset + 6];
		String numberText = node.parent.getChild(numberId).caption;
		// Body: the number parsed from the second child's caption as 4 bytes, then the first
		// child's caption as UTF-16 with two extra bytes; a 3-character name gives 12 bytes.
		byte[] body = new byte[name.length() * 2 + 6];
		GameConnection.write(Integer.parseInt(numberText), body, 0);
		GameConnection.writeUnicode(name, body, 4);
		this.codec.sendPacket(group, command, flag, body);
		result.size = 9;
		return result;
	}

	private ScriptResult sendOptionValue(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short group = GameConnection.readShort(script, offset);
		short command = GameConnection.readShort(script, offset + 2);
		byte flag = script[offset + 4];
		byte childId = script[offset + 5];
		ListCell box = (ListCell)node.parent.getChild(childId);
		// Sends the ListCell's groupIndex through sendPacketWithInt rather than as a byte body.
		this.codec.sendPacketWithInt(group, command, flag, (int)box.groupIndex);
		result.size = 8;
		return result;
	}

	private ScriptResult sendCaption(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short group = GameConnection.readShort(script, offset);
		short command = GameConnection.readShort(script, offset + 2);
		byte flag = script[offset + 4];
		byte childId = script[offset + 5];
		String caption = node.parent.getChild(childId).caption;
		// The body is the caption as UTF-16 with two trailing bytes; size is fixed at 8.
		byte[] body = new byte[caption.length() * 2 + 2];
		GameConnection.writeUnicode(caption, body, 0);
		this.codec.sendPacket(group, command, flag, body);
		result.size = 8;
		return result;
	}

	private ScriptResult sendRawBytes(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short group = GameConnection.readShort(script, offset);
		short command = GameConnection.readShort(script, offset + 2);
		byte flag = script[offset + 4];
		byte length = script[offset + 5];
		byte[] body = new byte[length];
		System.arraycopy(script, offset + 6, body, 0, length);
		this.codec.sendPacket(group, command, flag, body);
		// Layout: short group, short command, flag byte, length byte and that many raw bytes; size
		// is length plus 8, so 3 bytes take 11.
		result.size = length + 8;
		return result;
	}

	private static ScriptResult triggerChild(Element2 node, byte[] script, int param, short subParam, int offset) {
		ScriptResult result = new ScriptResult();
		short panelId = GameConnection.readShort(script, offset);
		Element2 target;
		if(panelId == 0) {
			Element2 root;
			// Panel id 0 uses the root of node's tree; otherwise the scene loader resolves the
			// panel, and the depth path bytes then walk down one child id per level.
			for(root = node; root.parent != null; root = root.parent) {}
			target = (Panel)root;
		}
		else {
			target = Engine.sceneLoader.find(panelId);
		}
		byte depth = script[offset + 2];
		int cursor = offset + 3;
		if(target != null) {
			for(int level = 0; level < depth; level++) {
				target = ((ScrollContainer)target).getChild(script[cursor]);
				cursor++;
			}
			// After update, an element with a script runs it through netHandler.dispatch with this
			// call's param and subParam; one with no script but with a host calls the host with
			// its listenerArg.
			target.update();
			if(target.dataA != null) {
				GameScene.netHandler.dispatch(target, target.dataA, param, subParam);
			}
			else if(target.host != null) {
				target.host.getStatValue(target, target.listenerArg);
			}
		}
		// Size is depth + 5 whether or not the panel was found: opcode 2, panel id 2, depth 1,
		// then the path bytes.
		result.size = depth + 5;
		return result;
	}

	/**
	 * Child id 0 updates node itself; otherwise the child is taken from node's parent.
	 */
	private static ScriptResult activateChild(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 3;
		byte childId = script[offset];
		if(childId == 0) {
			node.update();
		}
		else {
			node.parent.getChild(childId).update();
		}
		return result;
	}

	/**
	 * Mirror of opcode 536 that calls reset instead of update.
	 */
	private static ScriptResult resetChild(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 3;
		byte childId = script[offset];
		if(childId == 0) {
			node.reset();
		}
		else {
			node.parent.getChild(childId).reset();
		}
		return result;
	}

	private ScriptResult checkChild(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 6;
		short first = GameConnection.readShort(script, offset);
		short second = GameConnection.readShort(script, offset + 2);
		// value is 1 when the scene's hasChild accepts the two short ids, else 0.
		if(this.engine.hasChild(first, second)) {
			result.value = 1;
		}
		else {
			result.value = 0;
		}
		return result;
	}

	private static ScriptResult alignToSprite(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short panelId = GameConnection.readShort(script, offset);
		int cursor = offset + 2;
		Panel owner;
		if(panelId == 0) {
			Element2 root;
			for(root = node; root.parent != null; root = root.parent) {}
			owner = (Panel)root;
		}
		else {
			owner = Engine.sceneLoader.find(panelId);
			// A panel that is not loaded yet is polled up to 15 more times, each lookup followed
			// by a 200 ms pause; the anchor below is waited for the same way.
			for(int attempt = 0; owner == null && attempt < 15; attempt++) {
				owner = Engine.sceneLoader.find(panelId);
				Engine.pause(200);
			}
		}
		byte depth = script[cursor];
		cursor++;
		Element2 target;
		if(owner != null) {
			target = owner;
			for(int level = 0; level < depth; level++) {
				target = ((ScrollContainer)target).getChild(script[cursor]);
				cursor++;
			}
		}
		else {
			target = null;
		}
		short dx = GameConnection.readShort(script, cursor);
		cursor += 2;
		short dy = GameConnection.readShort(script, cursor);
		cursor += 2;
		short anchorPanelId = GameConnection.readShort(script, cursor);
		cursor += 2;
		Element2 anchor = Engine.sceneLoader.find(anchorPanelId);
		for(int attempt = 0; anchor == null && attempt < 15; attempt++) {
			anchor = Engine.sceneLoader.find(anchorPanelId);
			Engine.pause(200);
		}
		byte anchorDepth = script[cursor];
		cursor++;
		if(anchor != null && target != null) {
			for(int level = 0; level < anchorDepth; level++) {
				anchor = ((ScrollContainer)anchor).getChild(script[cursor]);
				cursor++;
			}
			// A type -66 target is placed relative to its owner panel: anchor originX 100, dx 10
			// and owner originX 40 give 70. Other targets take the anchor position plus the offset
			// directly, and base and origin are set to the same value.
			if(target.type == -66) {
				target.baseX = target.originX = (short)(anchor.originX + dx - owner.originX);
				target.baseY = target.originY = (short)(anchor.originY + dy - owner.originY);
			}
			else {
				target.baseX = target.originX = (short)(anchor.originX + dx);
				target.baseY = target.originY = (short)(anchor.originY + dy);
			}
		}
		// Size counts opcode 2, panel id 2, depth 1 and its path, dx 2, dy 2, anchor panel 2,
		// anchor depth 1 and its path: 12 plus both depths.
		result.size = anchorDepth + 12 + depth;
		return result;
	}

	private static ScriptResult placePanel(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short dx = GameConnection.readShort(script, offset);
		short dy = GameConnection.readShort(script, offset + 2);
		short anchorPanelId = GameConnection.readShort(script, offset + 4);
		int cursor = offset + 6;
		Element2 anchor = Engine.sceneLoader.find(anchorPanelId);
		for(int attempt = 0; anchor == null && attempt < 15; attempt++) {
			anchor = Engine.sceneLoader.find(anchorPanelId);
			Engine.pause(200);
		}
		byte depth = script[cursor];
		cursor++;
		if(anchor != null) {
			for(int level = 0; level < depth; level++) {
				anchor = ((ScrollContainer)anchor).getChild(script[cursor]);
				cursor++;
			}
			// node must be a Panel. Its start, base and origin positions, its bounds, its content
			// offsets and its animation offsets all move together, so they agree at the new place.
			node.startX = (short)(anchor.startX + dx);
			node.startY = (short)(anchor.startY + dy);
			node.baseX = node.originX = node.startX;
			node.baseY = node.originY = node.startY;
			Panel panel = (Panel)node;
			panel.left = node.originX;
			panel.top = node.originY;
			panel.right = node.originX + node.width;
			panel.bottom = node.originY + node.height2;
			node.contentY = node.originY;
			panel.contentX = node.originX;
			panel.contentY2 = panel.itemY = node.originY;
			panel.animY = 0;
			panel.animX = 0;
		}
		// Size counts opcode 2, dx 2, dy 2, anchor panel 2, depth 1 and the depth path bytes.
		result.size = depth + 9;
		return result;
	}

	private ScriptResult readStatus() {
		ScriptResult result = new ScriptResult();
		// value is the player's stateValue; no operands are read.
		result.value = this.scene.stateValue;
		result.size = 2;
		return result;
	}

	private static ScriptResult openTextInput(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short panelId = GameConnection.readShort(script, offset);
		Panel owner = Engine.sceneLoader.find(panelId);
		byte depth = script[offset + 2];
		int cursor = offset + 3;
		// Walks depth child ids down from the loaded panel and opens text input on the field
		// reached; size is depth + 5.
		Element2 target = owner;
		for(int level = 0; level < depth; level++) {
			target = ((ScrollContainer)target).getChild(script[cursor]);
			cursor++;
		}
		((TextField)target).openInput();
		result.size = depth + 5;
		return result;
	}

	private ScriptResult setOption(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		byte option = script[offset];
		// Stores the option byte as the player's actionMode.
		this.scene.actionMode = option;
		result.size = 3;
		return result;
	}

	private ScriptResult setGenderFrame(Element2 node) {
		AnimSprite sprite = (AnimSprite)node;
		ScriptResult result = new ScriptResult();
		result.size = 2;
		// Gender 1 selects pending id 63, and any other gender selects 60.
		if(this.scene.gender == 1) {
			sprite.pendingId = 63;
		}
		else {
			sprite.pendingId = 60;
		}
		return result;
	}

	private ScriptResult resetAvatar(Element2 node) {
		AnimSprite sprite = (AnimSprite)node;
		ScriptResult result = new ScriptResult();
		result.size = 2;
		// Picks the male avatar sheet for gender 1 and the female sheet otherwise, clears the
		// frame fields to 0 and recomputes the layout.
		if(this.scene.gender == 1) {
			sprite.sheet = Engine.avatarMale;
		}
		else {
			sprite.sheet = Engine.avatarFemale;
		}
		sprite.pendingId = 0;
		sprite.baseFrame = 0;
		sprite.animIndex = 0;
		sprite.updateLayout(false);
		return result;
	}

	private ScriptResult readCountdown(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		short panelId = GameConnection.readShort(script, offset);
		byte depth = script[offset + 2];
		int cursor = offset + 3;
		// A panel the scene cannot find falls back to node, and the path bytes are then not used;
		// a missing child on the path leaves target null and value unset.
		Element2 target = this.engine.find(panelId);
		if(target != null) {
			for(int level = 0; level < depth; level++) {
				ScrollContainer container = (ScrollContainer)target;
				target = container.getChild(script[cursor]);
				if(target == null) {
					break;
				}
				cursor++;
			}
		}
		else {
			target = node;
		}
		if(target != null && target.tag != null) {
			// Example: a 60000 ms timer started 15500 ms ago gives 44500 / 1000 = 44; the value
			// goes negative once the time has passed.
			CountdownTimer timer = (CountdownTimer)target.tag;
			// seconds left
			result.value = (int)((timer.durationMs - (System.currentTimeMillis() - timer.startTime)) / 1000L);
		}
		result.size = depth + 5;
		return result;
	}

	/** The slot dialogs' container mode; no class in the code holds it. */
	private static int containerMode() {
		throw new UnsupportedOperationException("ContainerScreen.current.state.mode (no class of that shape exists in the code)");
	}

	private ScriptResult openSlotDialog(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 7;
		if(containerMode() == 0) {
			this.codec.prepare();
		}
		SlotData slot = new SlotData();
		slot.x = GameConnection.readShort(script, offset);
		slot.y = GameConnection.readShort(script, offset + 2);
		slot.flags = script[offset + 4];
		node.tag = slot;
		byte[] layout = Engine.requestBytes(131, (byte)9, new ActorNode());
		if(layout != null) {
			Panel dialog = (Panel)this.engine.parsePanel(layout, 1, null, null).element;
			dialog.layout(0, 0, -5, 0, null);
			dialog.tag = slot;
			((GridWidget)dialog.getChild(1)).tag = slot;
			dialog.layout(0, 0, -5, 0, null);
			this.engine.activateSprite(dialog, true);
		}
		return result;
	}

	/**
	 * Stores a SlotData of two shorts and a flag byte on node, then builds a dialog from layout
	 * 132 whose panel and child 1 grid carry the same SlotData for opcode 591 to read.
	 */
	private ScriptResult openSlotPicker(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 7;
		SlotData slot = new SlotData();
		slot.x = GameConnection.readShort(script, offset);
		slot.y = GameConnection.readShort(script, offset + 2);
		slot.flags = script[offset + 4];
		node.tag = slot;
		byte[] layout = Engine.requestBytes(132, (byte)9, new ActorNode());
		if(layout != null) {
			Panel dialog = (Panel)this.engine.parsePanel(layout, 1, null, null).element;
			dialog.layout(0, 0, -5, 0, null);
			dialog.tag = slot;
			((GridWidget)dialog.getChild(1)).tag = slot;
			dialog.layout(0, 0, -5, 0, null);
			this.engine.activateSprite(dialog, true);
		}
		return result;
	}

	/**
	 * Parses the caption of child childId as an int, from the loaded panel for a positive panel id
	 * and from node's parent otherwise; a missing container does not set value.
	 */
	private static ScriptResult readNumber(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 6;
		short panelId = GameConnection.readShort(script, offset);
		short childId = GameConnection.readShort(script, offset + 2);
		if(node.parent != null) {
			ScrollContainer parent = node.parent;
		}
		ScrollContainer container;
		if(panelId > 0) {
			container = Engine.sceneLoader.find(panelId);
		}
		else {
			container = node.parent;
		}
		if(container != null) {
			result.value = Integer.parseInt(container.getChild(childId).caption);
		}
		return result;
	}

	/**
	 * Shows a signed short as the caption of a TextBlock, found the same way as in opcode 514.
	 */
	private static ScriptResult writeNumber(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 8;
		short panelId = GameConnection.readShort(script, offset);
		short childId = GameConnection.readShort(script, offset + 2);
		short value = GameConnection.readShort(script, offset + 4);
		if(node.parent != null) {
			ScrollContainer parent = node.parent;
		}
		ScrollContainer container;
		if(panelId > 0) {
			container = Engine.sceneLoader.find(panelId);
		}
		else {
			container = node.parent;
		}
		if(container != null) {
			((TextBlock)container.getChild(childId)).setCaption(String.valueOf(value));
		}
		return result;
	}

	/**
	 * Copies node's caption and tag into the parent panel's lastNode.
	 */
	private static ScriptResult copyToOwner(Element2 node) {
		ScriptResult result = new ScriptResult();
		result.size = 2;
		Element2 owner = (Element2)((Panel)node.parent).lastNode;
		owner.setCaption(node.caption);
		owner.tag = node.tag;
		return result;
	}

	private static ScriptResult adjustAmount(Element2 node, byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 8;
		short panelId = GameConnection.readShort(script, offset);
		short childId = GameConnection.readShort(script, offset + 2);
		short delta = GameConnection.readShort(script, offset + 4);
		// The container is node when node is a root, otherwise its parent, unless a positive panel
		// id names a loaded panel.
		ScrollContainer container = (ScrollContainer)(node.parent == null ? node : node.parent);
		if(panelId > 0) {
			container = Engine.sceneLoader.find(panelId);
		}
		if(container != null) {
			TextBlock block = (TextBlock)container.getChild(childId);
			// Examples with count 8: caption 5 with delta -10 gives 1, and caption 6 with delta 5
			// gives 7. With count 1 the upper cap is applied last, so the result is 0.
			Item item = (Item)block.tag;
			// keep the amount between 1 and count - 1
			block.setCaption(String.valueOf(Math.min(Math.max(Integer.parseInt(block.caption) + delta, 1), item.count - 1)));
		}
		return result;
	}

	public final void moveToLocation(int mapId, short x, short y) {
		// Step index 8 blocks every movement request; otherwise any current movement and pathing
		// stop first.
		if(this.scene.stepIndex != 8) {
			this.scene.stopMoving();
			this.scene.setPathing(false);
			if(this.scene.inputMode == 1) {
				this.scene.pathing.clear();
			}
			// A different map is reached through beginTransition with route width -1 and the
			// destination in left and top; if no target map results, a fixed dialog is shown
			// instead of moving.
			if(this.scene.mapId != mapId) {
				Bounds route = new Bounds();
				route.width = -1;
				route.left = x;
				route.top = y;
				this.scene.beginTransition(route, this.scene.mapId, mapId);
				if(this.scene.targetMap == null) {
					SimpleDialog.show("\u63d0\u793a", "\u76ee\u7684\u5730\u56fe\u65e0\u6cd5\u5230\u8fbe", (byte)-1);
				}
				else {
					this.scene.startMove();
				}
			}
			else {
				// On the same map the player walks there directly; the camera follows unless
				// Config.fixedCamera is set, and moveMode becomes 1.
				this.scene.walkTo(x, y, (byte)0, null, null);
				if(!Config.fixedCamera) {
					Player.showCell(this.scene);
				}
				this.scene.moveMode = 1;
			}
		}
	}

	private ScriptResult stopIfMoving() {
		ScriptResult result = new ScriptResult();
		result.size = 2;
		if(Player.moveState == 1) {
			this.scene.stopMoving();
		}
		return result;
	}

	private ScriptResult moveTo(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 10;
		int mapId = GameConnection.readInt(script, offset);
		int cursor = offset + 4;
		// Layout: int map id, then short x and short y; size 10.
		this.moveToLocation(mapId, GameConnection.readShort(script, cursor), GameConnection.readShort(script, cursor + 2));
		return result;
	}

	private ScriptResult walkToPoint(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 12;
		int mapId = GameConnection.readInt(script, offset);
		int cursor = offset + 4;
		short targetId = GameConnection.readShort(script, cursor);
		cursor += 2;
		// Layout: int map id, short target id, short x, short y; size 12.
		this.moveToPoint(mapId, targetId, GameConnection.readShort(script, cursor), GameConnection.readShort(script, cursor + 2));
		return result;
	}

	public final void moveToPoint(int mapId, short targetId, short x, short y) {
		if(this.scene.stepIndex != 8) {
			// no coordinates: use the sprite's, or act on it at once when it is in reach
			if(x == 0 && y == 0) {
				BaseSprite target = this.map.findSprite(targetId);
				// Reach is measured against the target info's widthTiles and heightTiles,
				// inclusive: a horizontal distance of 3 with widthTiles 3 counts as in reach.
				SaveRecord info = ((ActorSprite)target).info;
				if(Math.abs(this.scene.originX - target.originX) <= info.widthTiles && Math.abs(this.scene.originY - target.originY) <= info.heightTiles) {
					// An in-reach sprite is used at once: types 2, 3 and 6 interact and type 4
					// sends a tile action through GameScene.packetSender, while any other type
					// ends the call with no movement.
					switch(target.type) {
						case 2:
						case 3:
						case 6: {
							GameScene.packetSender.interact(info, info.payload);
							return;
						}
						case 4: {
							GameScene.packetSender.sendTileAction(info.gridX, info.gridY, info.uid);
							return;
						}
						default:
							return;
					}
				}
				x = target.originX;
				y = target.originY;
			}
			this.scene.stopMoving();
			this.scene.setPathing(false);
			if(this.scene.inputMode == 1) {
				this.scene.pathing.clear();
			}
			else {
				// Unlike moveToLocation, an input mode other than 1 also stops the current action.
				this.scene.stopAction();
			}
			if(this.scene.mapId != mapId) {
				Bounds route = new Bounds();
				// Width -3 marks this kind of route; height carries the target id, and left and
				// top carry the coordinates.
				route.width = -3;
				route.left = x;
				route.height = targetId;
				route.top = y;
				this.scene.beginTransition(route, this.scene.mapId, mapId);
				if(this.scene.targetMap == null) {
					SimpleDialog.show("\u63d0\u793a", "\u76ee\u7684\u5730\u56fe\u65e0\u6cd5\u5230\u8fbe", (byte)-1);
				}
				else {
					this.scene.startMove();
				}
			}
			else {
				TextEntry entry = new TextEntry();
				// The walk carries a TextEntry whose x is the negated target id, so 12 becomes
				// -12, with the scene as the listener argument.
				entry.x = (short)-targetId;
				entry.text = "\u91c7\u96c6\u7269\u54c1";
				this.scene.walkTo(x, y, (byte)0, this.scene, entry);
				if(!Config.fixedCamera) {
					Player.showCell(this.scene);
				}
				this.scene.moveMode = 1;
			}
		}
	}

	public final void moveByTransition(int mapId, short targetId) {
		if(this.scene.stepIndex != 8) {
			this.scene.stopMoving();
			this.scene.setPathing(false);
			if(this.scene.inputMode == 1) {
				this.scene.pathing.clear();
			}
			else {
				this.scene.stopAction();
			}
			if(this.scene.mapId != mapId) {
				Bounds route = new Bounds();
				// Here width carries the target id itself and left the map id, unlike the negative
				// markers that the other movement methods use.
				route.width = targetId;
				route.left = mapId;
				this.scene.beginTransition(route, this.scene.mapId, mapId);
				if(this.scene.targetMap == null) {
					SimpleDialog.show("\u63d0\u793a", "\u76ee\u7684\u5730\u56fe\u65e0\u6cd5\u5230\u8fbe", (byte)-1);
				}
				else {
					this.scene.startMove();
				}
			}
			else {
				SaveRecord info = this.map.findTarget(targetId);
				if(info != null) {
					// A target within its widthTiles and heightTiles is interacted with through
					// codec at once; otherwise the player walks to its grid cell with mode 2.
					if(Math.abs(this.scene.originX - info.gridX) <= info.widthTiles && Math.abs(this.scene.originY - info.gridY) <= info.heightTiles) {
						this.codec.interact(info, info.payload);
					}
					else {
						this.scene.walkTo(info.gridX, info.gridY, (byte)2, null, info);
						if(!Config.fixedCamera) {
							Player.showCell(this.scene);
						}
						this.scene.moveMode = 1;
					}
				}
			}
		}
	}

	private ScriptResult moveToTarget(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		result.size = 8;
		// Layout: int map id, then short target id; size 8.
		this.moveByTransition(GameConnection.readInt(script, offset), GameConnection.readShort(script, offset + 4));
		return result;
	}

	public final void enterSceneWithId(int mapId, short entryId) {
		if(this.scene.stepIndex != 8) {
			this.scene.stopMoving();
			this.scene.setPathing(false);
			if(this.scene.inputMode == 1) {
				this.scene.pathing.clear();
			}
			else {
				this.scene.stopAction();
			}
			if(this.scene.mapId == mapId) {
				// Text entries are loaded on first use. The first entry whose x equals entryId
				// gives the walk destination in its width and height fields, and no match means no
				// movement.
				if(this.map.textEntries == null) {
					this.map.loadTextEntries();
				}
				TextEntry entry = null;
				for(int index = 0; index < this.map.textEntries.length; index++) {
					if(this.map.textEntries[index].x == entryId) {
						entry = this.map.textEntries[index];
						break;
					}
				}
				if(entry != null) {
					this.scene.walkTo(entry.width, entry.height, (byte)0, this.scene, entry);
					if(!Config.fixedCamera) {
						Player.showCell(this.scene);
					}
					this.scene.moveMode = 1;
				}
				return;
			}
			Bounds route = new Bounds();
			// Width -2 marks a route to a text entry on another map, with the entry id in left.
			route.width = -2;
			route.left = entryId;
			this.scene.beginTransition(route, this.scene.mapId, mapId);
			if(this.scene.targetMap == null) {
				SimpleDialog.show("\u63d0\u793a", "\u76ee\u7684\u5730\u56fe\u65e0\u6cd5\u5230\u8fbe", (byte)-1);
			}
			else {
				this.scene.startMove();
			}
		}
	}

	private ScriptResult enterScene(byte[] script, int offset) {
		ScriptResult result = new ScriptResult();
		// Layout: int map id, then short entry id; size 8.
		result.size = 8;
		this.enterSceneWithId(GameConnection.readInt(script, offset), GameConnection.readShort(script, offset + 4));
		return result;
	}
}
