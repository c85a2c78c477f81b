/*
 * Loads a table of compiled scripts from a stream and steps one of them forward each tick. load
 * fills opcodes with each op's command byte followed by its operands, and records in opOffsets the
 * slot where each op starts. start selects a script, and tick then runs its ops in sequence until
 * one pauses, yields or the script ends, passing other commands to a handler that pulls operands
 * through nextOperand. All state is static, so one script runs at a time across every instance.
 */
package unnamed;

import java.io.DataInputStream;

/**	Script system */
final class ScriptPlayer {

	// raw bytecode
	static private int[][] opcodes;
		
	// offsets
	static private int[][] opOffsets;
	
	// script status
	static private  		 int  state = ScriptPlayer.BAD_STATE;
		
	// slots taken per op in each section
	static private final int       CMD_W = 1;
	/**
	 * Slots per op in each of the five sections, used to size a script's opcodes array.
	 */
	static private 		 int[]     sectionWeights    = {2, CMD_W, 2, 7, 2}; 
	static private       int       maxSection        = (sectionWeights.length-1);

	// script status flags
	static private final int GOOD_STATE    = 0x00; // good to go
	static private final int BAD_STATE     = 0x01; // not good to go
	static private final int WAITING_STATE = 0x02; // is waiting.
	
	ScriptPlayer(CommandHandler inParamHandler, PlayScreen inFieldHandler) {
		handler        = inParamHandler;
		defaultHandler = inFieldHandler;
	}
	
	static private CommandHandler handler;
	static private PlayScreen defaultHandler;
	
	static private        int curScriptId = -1; // current script id
	static private 	      int curOp       = -1; // current op within script
	static private 	      int readOffset  = CMD_W; // current offset to read byte at
	static private 		  int subroutineWaitTime=0;
	
	public final static void load(DataInputStream inStream) {
		try {
			opcodes = new int[inStream.readByte()][];
			
			opOffsets = new int[opcodes.length][];
			
			for (int script = 0; script < opcodes.length; script++) {
				
				int opCount  = 0;
				int slotCount = 0;
				
				for (int section = 0; section <= maxSection; section++) {
					int size  = inStream.readInt();
					opCount  += size;
					// Sizes {3,4,1,0,2} give 10 ops and 3*2+4*1+1*2+0*7+2*2 = 16 slots.
					slotCount += size * sectionWeights[section];
				}
				
				opOffsets[script] = new int[opCount];
				opcodes[script]   = new int[slotCount];
				
				int i = 0;
				int ii = 0;
				
				// Commands 0, 2 and 4 take two slots, 3 takes seven and any other takes one;
				// decoding stops once the slots sized above are filled.
				while (ii < slotCount) {
					
					int command = inStream.readByte();		
					opOffsets[script][i]  = ii;
					opcodes[script][ii++] = command;
					
					switch (command) {					
					case  0:
						opcodes[script][ii++] = inStream.readInt();
						break;
						
					case  2:
						opcodes[script][ii++] = inStream.readByte();
						break;
						
					case  3:
						opcodes[script][ii++] = inStream.readShort();													
						opcodes[script][ii++]   = inStream.readByte();
						opcodes[script][ii++]   = inStream.readByte();
						opcodes[script][ii++] = inStream.readByte();
						opcodes[script][ii++]	= inStream.readByte();
						opcodes[script][ii++]	= inStream.readInt();
						
						break;
						
					case  4:
						opcodes[script][ii++] = inStream.readByte();
						break;
					
					default:
						break;
					}	
					i++;
				}
			}
			
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final void tick(int cycles, CommandHandler comHnd) {
		if (curScriptId == -1 || state == BAD_STATE) {
			return;
		} else if (state == WAITING_STATE) {
			// Waits until the count drops below zero, then resumes on the following tick.
			if ((subroutineWaitTime -= cycles) < 0) {
				state = GOOD_STATE;
				subroutineWaitTime = 0;
			}
			
			return;
		}
		
		// op count of the script running when this tick began
		int opCount = opOffsets[curScriptId].length;
				
		// fail-safe.
		if (curOp > opCount-1) {
			state = BAD_STATE;
			curOp = -1;
			handler.onScriptFinished();
			return;
		}
		
		boolean nextFrame = false;
		// ignore cycles
		while (curOp < opCount) {
			int nextCom = BAD_OPCODE;
			
			// A curOp of -1 means the script just passed its last op; nextCom stays BAD_OPCODE and
			// the script stops.
			if (curOp != -1) {				
				int index = opOffsets[curScriptId][curOp];			
				nextCom = opcodes[curScriptId][index];
				readOffset = index+1;			
			}
			
			switch (nextCom) {
			
			// invalidate
			case BAD_OPCODE:
				state = BAD_STATE;
				curOp = -1;
				nextFrame = true;
				break;			
			// pause.
			case 0x00:
				state = WAITING_STATE;
				subroutineWaitTime = nextOperand();
				nextFrame = true;
				break;
				
			// yield until the next tick.
			case 0x01:
				nextFrame = true;
				break;
				
			// commands
			default:
				if (comHnd == null) {
					// Only whether comHnd is null is checked; the constructor's handler, not
					// comHnd, gets the command.
					defaultHandler.handleCommand(nextCom, this);
				} else {
					handler.handleCommand(nextCom, this);
				}
			}

			curOp++;
			if (curOp < opOffsets[curScriptId].length) {
				readOffset = opOffsets[curScriptId][curOp]+1;
			} else {
				// Past the last op, curOp wraps to -1, which the next pass treats as BAD_OPCODE.
				curOp = -1;
				readOffset = CMD_W;
			}
			
			if (nextFrame)
				break;
		}
	}
	
 	public static int nextOperand () {	 		
		// Each call consumes one slot, so handlers must read operands in their encoded order.
		return opcodes[curScriptId][readOffset++];
	}

 	static final int BAD_OPCODE = -1;
 	
 	static void start(int inScriptIdent) {
		state = GOOD_STATE;
		curScriptId = inScriptIdent;
		curOp   = 0;
		readOffset = 0;
	}
	
 	static void stop() {
		state  = BAD_STATE;
		curOp  = -1;
	}
}
