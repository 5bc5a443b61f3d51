/*
 * Encodes and decodes GDP packets: a 22-byte big-endian header, followed by at most 1450 payload
 * bytes. The header holds a six-byte destination address, a six-byte source address, a two-byte
 * checksum, a one-byte version, a one-byte operation code, a two-byte payload length and a
 * four-byte sequence identifier. Only Packet.Builder creates packets, and every field is kept as
 * both a value and its raw bytes. build() fills in the length and then the checksum, and
 * getBytes() writes the fields back in header order. decode() slices a received array at fixed
 * offsets into a Builder, builds it, restores the received checksum and rejects the packet unless
 * it matches a checksum recomputed over every byte except the checksum field.
 */
package com.fendenex.environet.evo.hardware.data;

import com.fendenex.common.util.NetworkUtils;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Gdp {
	
	public static final int PROTOCOL_VERSION = 1;
	public static final int MAX_PAYLOAD_SIZE = 1450;
	/**
	 * The packet limit equals the 22-byte header plus MAX_PAYLOAD_SIZE (22 + 1450 = 1472), so
	 * decode() accepts any payload up to the payload limit.
	 */
	public static final int MAX_PACKET_SIZE = 1472;
	public static final String IPV4_BROADCAST_ADDRESS = "192.168.123.255";
	public static final String IPV6_BROADCAST_ADDRESS = "ff02::1";
	public static final String GDP_BROADCAST_ADDRESS = "FF:FF:FF:FF:FF:FF";
	public static final int PORT = 6687;
    
	/**
	 * Wire codes for Operation; getByte and lookup translate between these bytes and the enum
	 * constants.
	 */
	private static final byte DISCOVER_OPERATION = 1;
	private static final byte IGNORE_DISCOVER_OPERATION = 2;
	private static final byte INFO_OPERATION = 3;
	private static final byte CONFIGURE_OPERATION = 4;
	private static final byte ACK_OPERATION = 5;
    
	public static enum Operation {
		
		DISCOVER, IGNORE_DISCOVER, INFO, CONFIGURE, ACK;
		
		/**
		 * Falls back to the DISCOVER code, although every constant matches one branch.
		 */
		private byte getByte() {
			int val = DISCOVER_OPERATION;
			if (this.equals(DISCOVER))
				val = DISCOVER_OPERATION;
			else if (this.equals(IGNORE_DISCOVER))
				val = IGNORE_DISCOVER_OPERATION;
			else if (this.equals(INFO))
				val = INFO_OPERATION;
			else if (this.equals(CONFIGURE))
				val = CONFIGURE_OPERATION;
			else if (this.equals(ACK))
				val = ACK_OPERATION;
			return (byte)val;
		}
		
		/**
		 * Returns null for any byte outside 1..5, so a decoded packet with an unknown code keeps
		 * its raw byte but has a null operation.
		 */
		private static Operation lookup(byte val) {
			Operation op = null;
			if (val == DISCOVER_OPERATION)
				op = DISCOVER;
			else if (val == IGNORE_DISCOVER_OPERATION)
				op = IGNORE_DISCOVER;
			else if (val == INFO_OPERATION)
				op = INFO;
			else if (val == CONFIGURE_OPERATION)
				op = CONFIGURE;
			else if (val == ACK_OPERATION)
				op = ACK;
			return op;
		}
	}
	
	
	public static enum BroadcastProtocol {
		
		IPV4("IPv4"), IPV6("IPv6");
	    
	    private String displayName = "";
	    
	    public static final BroadcastProtocol DEFAULT = IPV4;
		
	    private BroadcastProtocol(String displayName)  {
	    	this.displayName = displayName;
	    }
	    
	    public String getDisplayName() {
	    	return displayName;
	    }
	    
	    /**
	     * Compares against the constant name, not the display name, ignoring case: "ipv4" matches,
	     * "IPv 4" does not, and null gives false.
	     */
	    public static boolean isIPv4(String val) {
	    	return IPV4.name().equalsIgnoreCase(val);
	    }
	    
	    public static boolean isIPv6(String val) {
	    	return IPV6.name().equalsIgnoreCase(val);
	    }
	}
	
	
	/**
	 * Each field is stored twice, as a readable value and as wire bytes, and getBytes() serialises
	 * only the byte forms. Builder setters therefore update both forms together.
	 */
	public static class Packet {
		
		private static final int DESTINATION_BYTES_LEN = 6;
		private static final int SOURCE_BYTES_LEN = 6;
		private static final int CHECKSUM_BYTES_LEN = 2;
		private static final int VERSION_BYTES_LEN = 1;
		private static final int OPERATION_BYTES_LEN = 1;
		private static final int LENGTH_BYTES_LEN = 2;
		private static final int SEQ_IDENTIFIER_BYTES_LEN = 4;
		
		private static final int DESTINATION_BYTES_START = 0;
		/**
		 * Source follows the six-byte destination, so it starts at offset 6; the chain below gives
		 * checksum 12, version 14, operation 15, length 16, sequence 18 and payload 22.
		 */
		private static final int SOURCE_BYTES_START = SOURCE_BYTES_LEN;
		private static final int CHECKSUM_BYTES_START = SOURCE_BYTES_START + SOURCE_BYTES_LEN;
		private static final int VERSION_BYTES_START = CHECKSUM_BYTES_START + CHECKSUM_BYTES_LEN;
		private static final int OPERATION_BYTES_START = VERSION_BYTES_START + VERSION_BYTES_LEN;
		private static final int LENGTH_BYTES_START = OPERATION_BYTES_START + OPERATION_BYTES_LEN;
		private static final int SEQ_IDENTIFIER_BYTES_START = LENGTH_BYTES_START + LENGTH_BYTES_LEN;
		private static final int PAYLOAD_START = SEQ_IDENTIFIER_BYTES_START + SEQ_IDENTIFIER_BYTES_LEN;
		
		/**
		 * A packet with an empty payload is exactly the header, so 22 bytes is the smallest input
		 * decode() accepts.
		 */
		private static final int MIN_PACKET_BYTES_LEN = PAYLOAD_START;
		
		private static final ByteOrder BYTE_ORDER = ByteOrder.BIG_ENDIAN;
		
		private String source = null;
		private byte[] sourceBytes = new byte[SOURCE_BYTES_LEN];
		
		private String destination = null;
		private byte[] destinationBytes = new byte[DESTINATION_BYTES_LEN];
	    
		private short checksum = 0;
		private byte[] checksumBytes = new byte[CHECKSUM_BYTES_LEN];
		
		/**
		 * Defaults to PROTOCOL_VERSION and DISCOVER, so a Builder that never sets them still
		 * produces a version 1 discover packet.
		 */
		private int version = PROTOCOL_VERSION;
		private byte[] versionBytes = ByteBuffer.allocate(VERSION_BYTES_LEN).put((byte)version).array();
		
		private Operation operation = Operation.DISCOVER;
		private byte[] operationBytes = {DISCOVER_OPERATION};
		
		/**
		 * Stays null until build() or decode() sets it, as does the sequence identifier; build()
		 * refuses to run without a sequence identifier.
		 */
		private Short length = null;
		private byte[] lengthBytes = new byte[LENGTH_BYTES_LEN];
		
		private Integer seqIdentifier = null;
		private byte[] seqIdentifierBytes = null;
		
		private String payload = null;
		private byte[] payloadBytes = null;
	    
		
		/**
		 * Private so that packets come only from Builder or decode().
		 */
		private Packet() {
			
		}
		
		public String getSource() {
			return source;
		}
		
		private void setSource(String source) {
			this.source = source;
		}
		
		private byte[] getSourceBytes() {
			return sourceBytes;
		}
		
		private void setSourceBytes(byte[] sourceBytes) {
			this.sourceBytes = sourceBytes;
		}
	    
		public String getDestination() {
			return destination;
		}
		
		private void setDestination(String destination) {
			this.destination = destination;
		}
		
		private byte[] getDestinationBytes() {
			return destinationBytes;
		}
		
		private void setDestinationBytes(byte[] destinationBytes) {
			this.destinationBytes = destinationBytes;
		}
		
	    
		public short getCksum() {
			return checksum;
		}
		
		private void setCksum(short checksum) {
			this.checksum = checksum;
		}
		
		private byte[] getCksumBytes() {
			return checksumBytes;
		}
		
		private void setCksumBytes(byte[] checksumBytes) {
			this.checksumBytes = checksumBytes;
		}
		
		
		/**
		 * The checksum covers the serialised packet without its own two bytes, so it never depends
		 * on its previous value. For an empty payload this is the 20 remaining header bytes.
		 */
		private short calculateChecksum() {
			return (short)NetworkUtils.calculateChecksum(getBytes(true));
		}
		
		
		/**
		 * Compares the stored checksum, which decode() sets to the received value, with one
		 * recomputed from the current byte fields.
		 */
		private boolean validateChecksum() {
			boolean valid = true;
			short cksum = calculateChecksum();
			if (getCksum() != cksum) {
				valid = false;
			}
		    return valid;
		}
	    
		
		public int getVersion() {
			return version;
		}
		
		private void setVersion(int version) {
			this.version = version;
		}
		
		private byte[] getVersionBytes() {
			return versionBytes;
		}
		
		private void setVersionBytes(byte[] versionBytes) {
			this.versionBytes = versionBytes;
		}
		
		
		public Operation getOperation() {
			return operation;
		}
		
		private void setOperation(Operation operation) {
			this.operation = operation;
		}
		
		private byte[] getOperationBytes() {
			return operationBytes;
		}
		
		private void setOperationBytes(byte[] operationBytes) {
			this.operationBytes = operationBytes;
		}
		
		
		public short getLength() {
			return length;
		}
		
		private void setLength(Short length) {
			this.length = length;
		}
		
		private byte[] getLengthBytes() {
			return lengthBytes;
		}
		
		private void setLengthBytes(byte[] lengthBytes) {
			this.lengthBytes = lengthBytes;
		}
		
		
		/**
		 * Counts characters of the payload string, capped at MAX_PAYLOAD_SIZE, and gives 0 when
		 * there is no payload.
		 */
		private short calculateLength() {
			short len = 0;
			if (payload != null) {
				if (payload.length() > MAX_PAYLOAD_SIZE)
					len = MAX_PAYLOAD_SIZE;
				else
					len = (short)payload.length();
			}
			return len;
		}
		
		
		public Integer getSeqIdentifier() {
			return seqIdentifier;
		}
		
		private void setSeqIdentifier(Integer seqIdentifier) {
			this.seqIdentifier = seqIdentifier;
		}
		
		private byte[] getSeqIdentifierBytes() {
			return seqIdentifierBytes;
		}
		
		private void setSeqIdentifierBytes(byte[] seqIdentifierBytes) {
			this.seqIdentifierBytes = seqIdentifierBytes;
		}
		
		
		public String getPayLoad() {
			return payload;
		}
		
		private void setPayload(String payload) {
			this.payload = payload;
		}
		
		private byte[] getPayloadBytes() {
			return payloadBytes;
		}
		
		private void setPayloadBytes(byte[] payloadBytes) {
			this.payloadBytes = payloadBytes;
		}
	    
		   
		public byte[] getBytes() {
			return getBytes(false);
		}
	    
		
		/**
		 * Writes in wire order: destination, source, the optional checksum, version, operation,
		 * length, sequence and payload. The buffer is sized from the actual byte arrays rather
		 * than from fixed offsets.
		 */
		private byte[] getBytes(boolean ignoreCksum) {
			int cksumLen = getCksumBytes().length;
			if (ignoreCksum)
				cksumLen = 0;
			int totalLen = getSourceBytes().length
					+ getDestinationBytes().length 
					+ cksumLen
					+ getVersionBytes().length 
					+ getOperationBytes().length 
					+ getLengthBytes().length 
					+ getSeqIdentifierBytes().length;
			if (getPayloadBytes() != null)
				totalLen += getPayloadBytes().length;
	        ByteBuffer buffer = ByteBuffer.allocate(totalLen);
	        buffer.put(getDestinationBytes());
			buffer.put(getSourceBytes());
			// The checksum is skipped only when computing the checksum itself. The other fields
			// stay contiguous, so a 10-byte payload gives a 30-byte checksum input.
			if (cksumLen > 0)
                buffer.put(getCksumBytes());
			buffer.put(getVersionBytes());
	        buffer.put(getOperationBytes());
	        buffer.put(getLengthBytes());
	        buffer.put(getSeqIdentifierBytes());
	        if (getPayloadBytes() != null) {
				buffer.put(getPayloadBytes());
	        }
	        return buffer.array();
		}
	    
		   
		/**
		 * Throws InvalidParameterException on null input, a size outside 22..1472, a malformed
		 * field or a checksum mismatch.
		 */
		public static Packet decode(byte[] bytes) {
	        
	        Builder builder = new Builder();
	    	
	        if (bytes == null) {
	    		throw new InvalidParameterException("Can not decode GDP packet, specified bytes is null");
	    	}
	        
	    	if (bytes.length < MIN_PACKET_BYTES_LEN) {
	    		String message = String.format("Can not decode packet, size %d is less than GDP minimum of %d", bytes.length, MIN_PACKET_BYTES_LEN);
	    		throw new InvalidParameterException(message);
	    	}
	    	if (bytes.length > MAX_PACKET_SIZE ) {
	    		String message = String.format("Can not decode packet, size %d is greater than GDP maximum of %d", bytes.length, MAX_PACKET_SIZE);
	    		throw new InvalidParameterException(message);
	    	}
	    	
	    	// Each field is copied with Arrays.copyOfRange, so the packet does not share arrays
	    	// with the caller's buffer.
	    	builder.setDestination(Arrays.copyOfRange(bytes, DESTINATION_BYTES_START, DESTINATION_BYTES_START + DESTINATION_BYTES_LEN));
			builder.setSource(Arrays.copyOfRange(bytes, SOURCE_BYTES_START, SOURCE_BYTES_START + SOURCE_BYTES_LEN));
			builder.setChecksum(Arrays.copyOfRange(bytes, CHECKSUM_BYTES_START, CHECKSUM_BYTES_START + CHECKSUM_BYTES_LEN));
			builder.setVersion(Arrays.copyOfRange(bytes, VERSION_BYTES_START, VERSION_BYTES_START + VERSION_BYTES_LEN));
			builder.setOperation(Arrays.copyOfRange(bytes, OPERATION_BYTES_START, OPERATION_BYTES_START + OPERATION_BYTES_LEN));
			builder.setLength(Arrays.copyOfRange(bytes, LENGTH_BYTES_START, LENGTH_BYTES_START + LENGTH_BYTES_LEN));
			builder.setSequenceIdentifier(Arrays.copyOfRange(bytes, SEQ_IDENTIFIER_BYTES_START, SEQ_IDENTIFIER_BYTES_START + SEQ_IDENTIFIER_BYTES_LEN));
	    	
			// Everything after offset 22 is payload. The slice ends at bytes.length, so a 30-byte
			// input yields 8 payload bytes.
			if (bytes.length > MIN_PACKET_BYTES_LEN) {
				int start = PAYLOAD_START;
	    		builder.setPayload(Arrays.copyOfRange(bytes, start, start + (bytes.length - MIN_PACKET_BYTES_LEN)));
	    	}
	        
	        // build() replaces the received length and checksum fields with values recomputed from
	        // the decoded content, so the received checksum is put back to be validated against them.
	        short packetChecksum = builder.getShort(Arrays.copyOfRange(bytes, CHECKSUM_BYTES_START, CHECKSUM_BYTES_START + CHECKSUM_BYTES_LEN));
	        Packet packet = builder.build();
	        packet.setCksum(packetChecksum);
	        
	        // On mismatch, the message reports both the received and the recalculated checksum.
	        if (!packet.validateChecksum()) {
	        	short calcChecksum = packet.calculateChecksum();
	        	String message = String.format("Can not decode received packet, checksum validation failed: received %d, calculated: %d", 
	        			packetChecksum, calcChecksum);
	        	throw new InvalidParameterException(message);
			}
	        
	        return packet;
	    }
	    
	    
	    /**
	     * Holds a single Packet that setters mutate in place. build() returns that same instance,
	     * so later setter calls on the Builder also change an already-built packet.
	     */
	    public static class Builder {
			
			Packet packet = new Packet();
			
			public Builder() {
				
			}

			public Builder setSource(String source) {
				packet.setSource(source);
				packet.setSourceBytes(NetworkUtils.getMacAddressBytes(source));
				return this;
			}
			
			
			/**
			 * The string form is derived from the bytes; decode() uses this overload with the six
			 * bytes it sliced out.
			 */
			public Builder setSource(byte[] source) {
				packet.setSource(NetworkUtils.getMacAddressString(source));
				packet.setSourceBytes(source);
				return this;
			}
			
			
			public Builder setDestination(String destination) {
				packet.setDestination(destination);
				packet.setDestinationBytes(NetworkUtils.getMacAddressBytes(destination));
				return this;
			}
			
			
			public Builder setDestination(byte[] destination) {
				packet.setDestination(NetworkUtils.getMacAddressString(destination));
				packet.setDestinationBytes(destination);
				return this;
			}
			
			
			/**
			 * Rejects anything but exactly two bytes and reads them big-endian, e.g. {0x01, 0x02}
			 * gives 258.
			 */
			public Builder setChecksum(byte[] checksumBytes) {
				if (checksumBytes == null) {
					throw new InvalidParameterException("GDP version bytes is null");
				}
				if (checksumBytes.length != CHECKSUM_BYTES_LEN) {
					String message = String.format("Specified bytes for GDP checksum field should be %d in length, got %d ", CHECKSUM_BYTES_LEN, checksumBytes.length);
					throw new InvalidParameterException(message);
				}
				packet.setCksumBytes(checksumBytes);
				packet.setCksum(getShort(checksumBytes));
				return this;
			}
			
			
			/**
			 * The single byte widens with its sign, so 0x81 becomes version -127.
			 */
			public Builder setVersion(byte[] versionBytes) {
				if (versionBytes == null) {
					throw new InvalidParameterException("GDP version bytes is null");
				}
				if (versionBytes.length != VERSION_BYTES_LEN) {
					String message = String.format("Specified bytes for GDP version should be %d in length, got %d ", VERSION_BYTES_LEN, versionBytes.length);
					throw new InvalidParameterException(message);
				}
				packet.setVersionBytes(versionBytes);
				packet.setVersion(versionBytes[0]);
				return this;
			}
			
			
			/**
			 * Negative values are refused, but larger ones keep only their low byte: 257 is stored
			 * as version 257 with wire byte 0x01.
			 */
			public Builder setVersion(int version) {
				if (version < 0) {
					throw new InvalidParameterException("GDP version can not be negative");
				}
				packet.setVersion(version);
				byte[] versionBytes = new byte[1];
				versionBytes[0] = (byte)version;
				packet.setVersionBytes(versionBytes);
				return this;
			}
			
			
			/**
			 * Keeps the raw byte even when lookup finds no constant, so getBytes() still
			 * reproduces the received code.
			 */
			public Builder setOperation(byte[] operationBytes) {
				if (operationBytes == null) {
					throw new InvalidParameterException("GDP operation bytes is null");
				}
				if (operationBytes.length != OPERATION_BYTES_LEN) {
					String message = String.format("Specified bytes for GDP version should be %d in length, got %d ", OPERATION_BYTES_LEN, operationBytes.length);
					throw new InvalidParameterException(message);
				}
				packet.setOperationBytes(operationBytes);
				packet.setOperation(Operation.lookup(operationBytes[0]));
				return this;
			}
			
			
			public Builder setOperation(Operation operation) {
				if (operation == null) {
					throw new InvalidParameterException("GDP operation specified is null");
				}
				packet.setOperation(operation);
				byte[] operationBytes = new byte[1];
				operationBytes[0] = operation.getByte();
				packet.setOperationBytes(operationBytes);
				return this;
			}
			
			
			/**
			 * Private because build() always overwrites the length with one calculated from the
			 * payload; only decode() uses it.
			 */
			private Builder setLength(byte[] lengthBytes) {
				if (lengthBytes == null) {
					throw new InvalidParameterException("GDP operation bytes is null");
				}
				if (lengthBytes.length != LENGTH_BYTES_LEN) {
					String message = String.format("Specified bytes for GDP length field should be %d in length, got %d ", LENGTH_BYTES_LEN, lengthBytes.length);
					throw new InvalidParameterException(message);
				}
				packet.setLengthBytes(lengthBytes);
				packet.setLength(getShort(lengthBytes));
				return this;
			}
	        
			
			/**
			 * Private and used only by decode(); a four-byte array is read big-endian into the
			 * identifier.
			 */
			private Builder setSequenceIdentifier(byte[] seqIdentifierBytes) {
				if (seqIdentifierBytes == null) {
					throw new InvalidParameterException("GDP sequence identifier bytes is null");
				}
				if (seqIdentifierBytes.length != SEQ_IDENTIFIER_BYTES_LEN) {
					String message = String.format("Specified bytes for GDP sequence identifier field should be %d in length, got %d ", LENGTH_BYTES_LEN, seqIdentifierBytes.length);
					throw new InvalidParameterException(message);
				}
				packet.setSeqIdentifierBytes(seqIdentifierBytes);
				packet.setSeqIdentifier(getInt(seqIdentifierBytes));
				return this;
			}
			
			
			/**
			 * Stores the identifier big-endian, e.g. 1 becomes {0, 0, 0, 1}.
			 */
			public Builder setSequenceIdentifier(int seqIdentifier) {
				packet.setSeqIdentifier(seqIdentifier);
				byte[] seqIdentifierBytes = convertToBytes(seqIdentifier);
				packet.setSeqIdentifierBytes(seqIdentifierBytes);
				return this;
			}
	        
			
			/**
			 * The text form is decoded with the platform default charset, while the byte form is
			 * kept as given for serialisation.
			 */
			public Builder setPayload(byte[] payLoadBytes) {
	        	if (payLoadBytes == null) {
	    			throw new InvalidParameterException("GDP payload bytes is null");
	    		}
	        	if (payLoadBytes.length > MAX_PAYLOAD_SIZE) {
	    			String message = String.format("Specified GDP payload size %d exceeds max of %d", payLoadBytes.length, MAX_PAYLOAD_SIZE);
	        		throw new InvalidParameterException(message);
	    		}
	        	packet.setPayloadBytes(payLoadBytes);
	        	packet.setPayload(new String(payLoadBytes));
	            return this;
	        }
	        
	        
	        /**
	         * A null payload is ignored and leaves any earlier payload in place. The limit is
	         * checked on characters, while the bytes come from the platform default charset.
	         */
	        public Builder setPayload(String payLoad) {
	        	if (payLoad != null) {
		        	if (payLoad.length() > MAX_PAYLOAD_SIZE) {
		        		String message = String.format("Max size of payload exceeded, payload must be <= %d in length", MAX_PAYLOAD_SIZE);
		        		throw new InvalidParameterException(message);
		        	}
		            packet.setPayload(payLoad);
		            packet.setPayloadBytes(payLoad.getBytes());
	        	}
	            return this;
	        }
	        
	        /**
	         * Source, destination and sequence identifier are mandatory; version and operation
	         * keep their defaults.
	         */
	        public Packet build() {
	        	Packet p = null;
	            if (packet.getSource() == null || packet.getSourceBytes() == null) {
	            	throw new InvalidParameterException("Packet source was not specified.");
	            }
		        if (packet.getDestination() == null || packet.getDestinationBytes() == null) {
		        	throw new InvalidParameterException("Packet destination was not specified.");
		        }
		        if (packet.getSeqIdentifier() == null || packet.getSeqIdentifierBytes() == null) {
		        	throw new InvalidParameterException("GDP sequence indentifier was not specified.");
		        }

		        // The length must be set before the checksum because the length bytes are part of
		        // the checksummed data.
		        short length = packet.calculateLength();
		        packet.setLength(length);
		        byte[] lengthBytes = convertToBytes(length);
		        packet.setLengthBytes(lengthBytes);

		        // Computed last, over every other field, so any setter call after build() leaves
		        // the stored checksum out of date.
		        short checksum = packet.calculateChecksum();
				packet.setCksum(checksum);
				byte[] checksumBytes = convertToBytes(checksum);
				packet.setCksumBytes(checksumBytes);

	            p = packet;
	            
	            return p;
	        }
	        
	        /**
	         * Reads the first two bytes big-endian; it is only called with arrays already checked
	         * to be two bytes long.
	         */
	        private short getShort(byte[] buf) {
                ByteBuffer b = ByteBuffer.allocate(2);
                b.order(BYTE_ORDER);
                b.put(buf[0]);
                b.put(buf[1]);
                return b.getShort(0);
	        }
	        
	        /**
	         * Reads the first four bytes big-endian, e.g. {0, 0, 1, 0} gives 256.
	         */
	        private int getInt(byte[] buf) {
                ByteBuffer b = ByteBuffer.allocate(4);
                b.order(BYTE_ORDER);
                b.put(buf[0]);
                b.put(buf[1]);
                b.put(buf[2]);
                b.put(buf[3]);
                return b.getInt(0);
	        }
	        
	        /**
	         * Writes big-endian, so a length of 300 becomes {0x01, 0x2C}.
	         */
	        private byte[] convertToBytes(short val) {
	            ByteBuffer b = ByteBuffer.allocate(2);
	            b.order(BYTE_ORDER);
	            byte[] bytes = b.putShort(val).array();
	            return bytes;
			}
	        
	        private byte[] convertToBytes(int val) {
	            ByteBuffer b = ByteBuffer.allocate(4);
	            b.order(BYTE_ORDER);
	            byte[] bytes = b.putInt(val).array();
	            return bytes;
			}

		}
	    
	    
	}
	
	

}
