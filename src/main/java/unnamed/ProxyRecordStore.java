/*
 * Keeps named byte-array record stores in memory, mimicking the MIDP RecordStore API, and loads or
 * saves them through the real RMS. All stores live in one static table keyed by name and share one
 * lazy load: the first openRecordStore call runs readStore, which fills the table from the backing
 * store. writeStore later saves the table in one of two layouts. Type 3 packs every store into
 * record 1 of the backing store, while type 0 copies each store into its own RMS store. Each store
 * keeps its own open count, and calls guarded by checkOpen fail once a store is closed or deleted.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ProxyRecordStore {
	/**
	 * Slot 0 always holds null, so a record ID equals its vector index. Records are never removed,
	 * and a null slot stands for a deleted record.
	 */
	private Vector records = new Vector();
	private String name;
	/**
	 * Set only by clearStore, for stores dropped from the table during a reload.
	 */
	private boolean deleted;
	private int openCount;
	/**
	 * Shared by all stores; a name maps to at most one instance, so every open of a name returns
	 * the same object.
	 */
	private static Hashtable stores = new Hashtable();

	private static String backingStoreName = "ProxyRecordStore";
	/**
	 * Becomes true after the first readStore even if loading failed, so the table is never cleared
	 * or reloaded again.
	 */
	private static boolean initialized = false;

	public static boolean verbose = true;

	private ProxyRecordStore(String recordStoreName) {
		if(verbose)System.out.println("RecordStore Constructor "+recordStoreName);
		name = recordStoreName;
		records.addElement(null);
	}

	public static ProxyRecordStore openRecordStore(String recordStoreName, boolean createIfNecessary) throws RecordStoreNotFoundException {
		// Loading runs before the name is checked, so even a rejected first call fills the table.
		readStore();

		if(verbose)System.out.println("openRecordStore "+recordStoreName+" create? "+createIfNecessary);
		// A null name fails here with NullPointerException.
		if (recordStoreName.length() < 1 || recordStoreName.length() > 32)
			throw new IllegalArgumentException("Illegal recordStoreName, must be between 1 and 32 chars inclusive");

		ProxyRecordStore store = (ProxyRecordStore)stores.get(recordStoreName);
		if (store == null) {
			if(createIfNecessary == true) {
				store = new ProxyRecordStore(recordStoreName);
				stores.put(recordStoreName, store);
			} else {
				throw new RecordStoreNotFoundException("openRecordStore() did not find record "+recordStoreName+" and was not requested to create it");
			}
		}

		// Each open must be matched by a close; the count goes up for new and existing stores
		// alike.
		store.openCount++;
		return(store);
	}
	
	/**
	 * Throws for a deleted store whatever its open count, and otherwise only when the count is
	 * zero.
	 */
	private void checkOpen() throws RecordStoreNotOpenException {
		if(verbose)System.out.println("checkOpen from store " + name + " open="+openCount);
		if(verbose)System.out.println("checkDeleted from store " + name + " deleted="+deleted);
		if(deleted == false) {
			if(openCount == 0) {
				throw new RecordStoreNotOpenException("RecordStore not open");
			}
		} else {
			throw new RecordStoreNotOpenException("Cannot modify a deleted RecordStore");
		}
	}

	private static void clearStore() {
		if(verbose)System.out.println("clearRecordStore");
		Enumeration en = stores.elements();
		while(en.hasMoreElements()) {
			ProxyRecordStore store = (ProxyRecordStore)en.nextElement();
			// Instances still held by callers become unusable, because checkOpen now rejects them.
			store.deleted = true;
		}
		stores.clear();
	}

	public final void closeRecordStore() throws RecordStoreNotOpenException {
		if(verbose)System.out.println("closeRecordStore " + name + "open="+openCount);
		checkOpen();

		// checkOpen has made sure the count is at least 1, so it never drops below zero.
		openCount--;
	}

	public final int getNumRecords() throws RecordStoreNotOpenException {
		if(verbose)System.out.println("getNumRecords return=" + (records.size() - 1)+" from store "+name);
		checkOpen();

		// The null placeholder is not counted, but deleted slots are; with records 1 to 3 the
		// vector has size 4 and this returns 3.
		return(records.size() - 1);
	}

	public final byte[] getRecord(int index) throws RecordStoreNotOpenException, InvalidRecordIDException {
		if(verbose)System.out.println("getRecord " + index +" from store "+name);
		checkOpen();

		try {
			// Negative or too-large indexes raise ArrayIndexOutOfBoundsException from the Vector,
			// which is mapped below.
			byte[] record = (byte[]) records.elementAt(index);
			// Index 0 lands here too, since slot 0 is the placeholder.
			if(record == null) {
				throw new InvalidRecordIDException("Invalid index "+index+", Record already deleted");
			}
			// The caller gets a copy, so changing it leaves the stored record as it was.
			byte[] copy = new byte[record.length];
			System.arraycopy(record, 0, copy, 0, record.length);

			return(copy);
		} catch(ArrayIndexOutOfBoundsException e) {
			throw new InvalidRecordIDException("Invalid index "+index);
		}
	}

	/**
	 * No open check is made here. The record is copied, and its ID is the new last index; in a
	 * fresh store the size goes from 1 to 2, so the first ID is 1.
	 */
	public final int addRecord(byte[] data, int offset, int length) {
		if(verbose)System.out.println("addRecord(byte[],int,int)");
		byte[] record = new byte[length];
		System.arraycopy(data, offset, record, 0, length);

		records.addElement(record);

		return(records.size() - 1);
	}

	public final void setRecord(int index, byte[] data, int offset, int length) throws RecordStoreNotOpenException, InvalidRecordIDException {
		if(verbose)System.out.println("setRecord "+index +" from store "+name);
		checkOpen();

		// Only existing IDs may be replaced; unlike addRecord, this never grows the vector.
		if (index <= 0 || index >= records.size()) {
			throw new InvalidRecordIDException("Invalid index "+index+", Record doesn't exist");
		}
		if(records.elementAt(index) == null) {
			throw new InvalidRecordIDException("Invalid index "+index+", Record already deleted");
		}
		byte[] record = new byte[length];
		System.arraycopy(data, offset, record, 0, length);

		records.setElementAt(record, index);
	}

	public final String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(name).append(" open ").append(openCount).append(" deleted ").append(deleted).append('\n');
		Vector vector = records;
		for(int i=1;i<vector.size();i++) {
			byte[] b = (byte[])vector.elementAt(i);
			buf.append(i).append(' ');
			if(b == null) {
				buf.append("null");
			} else {
				buf.append(b.length);
			}
			buf.append('\n');
		}
		return(buf.toString());
	}

	/**
	 * Record 1 of the backing store begins with a type byte that selects how the rest is read. Any
	 * failure is only printed, and whatever was read into the table before the failure stays
	 * there.
	 */
	private static void readStore() {
		if(initialized == false) {
			if(verbose)System.out.println("readRMS");
			clearStore();

			RecordStore localStore = null;
			byte storeType = -1;
			byte[] data = null;
			try {
				localStore = RecordStore.openRecordStore(backingStoreName, false);
				data = localStore.getRecord(1);
				// If the backing store is missing, storeType stays -1.
				storeType = data[0];
			} catch(RecordStoreException e) {
			} finally {
				try{localStore.closeRecordStore();}catch(Exception e){}
			}

			try {
			// The mask admits only 0 to 3; for -1, (-1 & 3) is 3, which differs from -1, so a
			// missing backing store ends the load with an empty table.
			if((storeType & 3) != storeType) throw new IllegalArgumentException("Invalid storeType "+storeType);
			// Types 1 and 2 pass the mask but reach the default branch.
			switch(storeType) {
				case 3:
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(bais);
					boolean eof = false;
					int recordCount = 0;
					//skip the store type byte
					dis.read();
					// Each entry is a UTF name, an int byte length, then that many packed bytes.
					// The loop ends when readUTF meets the end of the data.
					while(eof == false) {
						String recordStoreName = null;
						try {
							recordStoreName = dis.readUTF();
						} catch(EOFException e) {
							eof = true;
							continue;
						}
						if(verbose)System.out.println("Reading packed RecordStore "+recordStoreName);
						ProxyRecordStore store = new ProxyRecordStore(recordStoreName);
						//read the packed store size in bytes
						int dataLength = dis.readInt();
						byte[] packedData = null;
						if(verbose)System.out.println("Reading packed dataLength "+dataLength);

						packedData = new byte[dataLength];
						dis.readFully(packedData);

						byte[][] outputData = null;
						try {
							ByteArrayInputStream bais2 = new ByteArrayInputStream(packedData);
							DataInputStream dis2 = new DataInputStream(bais2);
							// The packed block holds a record count, then for each record an int
							// length followed by its bytes.
							recordCount = dis2.readInt();
							if(verbose)System.out.println("split: recordCount "+recordCount);

							outputData = new byte[recordCount][];
							for(int i=0;i<outputData.length;i++){
								int len = dis2.readInt();
								// A length of 0 reads back as null and -1 as an empty record, so a
								// deleted record and an empty one each come back as they were.
								if(len != 0) {
									if(len < 0) len = 0;
									if(verbose)System.out.println("split: record length="+len);
									byte[] split = new byte[len];
									dis2.readFully(split);
									outputData[i] = split;
								} else if(verbose){
									System.out.println("split: null record");
								}
							}
							dis2.close();
						} catch(Exception e) {
						}
						// The entries fill IDs 1 to recordCount in order, after the placeholder.
						for(int i=0;i<outputData.length;i++) {
							store.records.addElement(outputData[i]);
						}
						if(verbose) {
							System.out.println("Reading RecordStore");
							System.out.println(store.toString());
						}
						stores.put(recordStoreName, store);
					}
				break;
				case 0:
					// The listing may include the backing store; it is skipped below.
					String [] temp = RecordStore.listRecordStores();
					if(temp != null) {
						for(int i=0;i<temp.length;i++) {
							String recordStoreName = temp[i];
							// The backing store holds only the type byte here; it is no user store.
							if(recordStoreName.equals(backingStoreName)) continue;
							ProxyRecordStore store = null;

							RecordStore src = null;
							try {
								src = RecordStore.openRecordStore(recordStoreName, false);
								store = new ProxyRecordStore(recordStoreName);

								//record indexes begin at 1
								int numRecords = src.getNextRecordID();
								for(int j=1;j<numRecords;j++) {
									try {
										store.records.addElement(src.getRecord(j));
									} catch(Exception e) {
										// A missing source record becomes a null slot, so later
										// IDs keep their numbers.
										store.records.addElement(null);
									}
								}
							} catch(Exception e) {
							} finally {
								try{src.closeRecordStore();}catch(Exception e){}
								src=null;
							}
							// Store stays null only if the source store could not be opened, and
							// then the name is skipped.
							if(store != null) {
								if(verbose) {
									System.out.println("Reading RecordStore");
									System.out.println(store.toString());
								}
								stores.put(recordStoreName, store);
							}
						}
					}
				break;
				default:
					throw new IllegalStateException("Method unsupported");
			}
			} catch(Exception e) {
				System.out.println("readRMS failed "+e);
			}
			initialized = true;
		}
	}

	/**
	 * Returns false only when a type 3 save fails. Type 0 returns true even if some stores fail to
	 * write, since those failures are only printed.
	 */
	public static boolean writeStore(byte type) {
		if(verbose)System.out.println("writeRMS type=="+type);
		if((type & 3) != type) throw new IllegalArgumentException("Invalid writeType "+type);
		switch(type) {
			case 3:
				RecordStore dst = null;
				try {
					dst = RecordStore.openRecordStore(backingStoreName, true);
					byte[] data = null;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					// The leading type byte lets readStore pick the matching layout.
					dos.write(3);
					Enumeration en = stores.elements();
					while(en.hasMoreElements()) {
						ProxyRecordStore store = (ProxyRecordStore)en.nextElement();
						if(verbose) {
							System.out.println("Writing RecordStore");
							System.out.println(store.toString());
						}
						dos.writeUTF(store.name);
						Vector vector = store.records;

						// Minus one leaves out the placeholder, so records[i] holds the record
						// with ID i+1.
						int recordCount = vector.size()-1;
						if(verbose)System.out.println("num records = "+recordCount);
						byte[][] records = new byte[recordCount][];
						for(int i=0;i<records.length;i++) {
							records[i] = (byte[])vector.elementAt(i+1);
						}

						byte[] packedData = null;
						try {
							ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
							DataOutputStream dos2 = new DataOutputStream(baos2);

							//write 1 - record count
							recordCount = records.length;
							dos2.writeInt(recordCount);
							if(verbose)System.out.println("pack: recordCount "+recordCount);

							//write 2 - one blob per record
							for(int i=0;i<recordCount;i++) {
								byte[] rec = records[i];
								if(verbose)System.out.println("packing Array index "+i);
								if(rec == null) {
									if(verbose)System.out.println("null record");
									// A null record is written as length 0, and -1 stands for
									// an empty record.
									dos2.writeInt(0);
								} else {
									if(verbose)System.out.println("record length = "+rec.length);
									dos2.writeInt(rec.length == 0 ? -1 : rec.length);
									dos2.write(rec);
								}
							}
							dos2.flush();
							packedData = baos2.toByteArray();

							dos2.close();
						} catch(Exception e) {
							throw e;
						}
						//write 1 - packed store size in bytes
						//write 2 - contents
						dos.writeInt(packedData.length);
						dos.write(packedData);
						if(verbose)System.out.println("record Complete packedData.length="+packedData.length);
					}
					dos.flush();
					data = baos.toByteArray();

					// If the backing store already has exactly one record, record 1 is
					// overwritten; otherwise the data is added, which in a new store receives ID
					// 1. The reader always takes record 1.
					if(dst.getNumRecords() == 1) {
						dst.setRecord(1, data, 0, data.length);
					} else {
						dst.addRecord(data, 0, data.length);
					}
				} catch(Exception e) {
					// The caller learns that nothing was saved.
					return false;
				} finally {
					try{dst.closeRecordStore();}catch(Exception e){}
				}
			break;
			case 0:
				if(verbose)System.out.println("clearRMS");
				// Every listed RMS store is deleted, the backing store included, so stores no
				// longer in the table disappear as well.
				String[] temp = RecordStore.listRecordStores();
				if(temp != null) {
					for(int i=0;i<temp.length;i++) {
						String recordStoreName = temp[i];
						try {
							RecordStore.deleteRecordStore(recordStoreName);
						} catch(Exception e) {
							System.out.println("Failed to delete RecordStore "+recordStoreName);
						}
					}
				}
				dst = null;
				try {
					dst = RecordStore.openRecordStore(backingStoreName, true);
					byte[] temp1 = new byte[1];
					temp1[0] = 0;//store type
					// The backing store is recreated holding only the type byte, which tells
					// readStore to use the per-store layout.
					dst.addRecord(temp1, 0, 1);
				} catch(Exception e) {
				} finally {
					try{dst.closeRecordStore();}catch(Exception e){}
					dst=null;
				}

				Enumeration en = stores.elements();
				while(en.hasMoreElements()) {
					ProxyRecordStore store = (ProxyRecordStore)en.nextElement();
					if(verbose) {
						System.out.println("Writing RecordStore");
						System.out.println(store.toString());
					}
					// An open store is still written; the warning is the only effect.
					if(store.openCount != 0) {
						System.out.println("WARNING! RecordStore "+store.name+" open=="+store.openCount);
					}
					dst = null;
					try {
						dst = RecordStore.openRecordStore(store.name, true);
						Vector vector = store.records;
						for(int i=1;i<vector.size();i++) {
							byte[] record = (byte[])vector.elementAt(i);
							int len = 0;
							if(record != null) len = record.length;
							// A deleted record is added with zero length, so the new IDs follow
							// the vector order without gaps.
							dst.addRecord(record, 0, len);
						}
					} catch(Exception e) {
						System.out.println("Failed writing RecordStore "+store.name);
					} finally {
						try{dst.closeRecordStore();}catch(Exception e){}
						dst=null;
					}
				}
			break;
			default:
				throw new IllegalStateException("Method unsupported");
		}
		return true;
	}

}
