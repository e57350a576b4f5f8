// Stand-in for outside code that is not to be had here (see README.md).
package jeus.store.journal;

import static java.nio.file.StandardOpenOption.CREATE_NEW;
import static java.nio.file.StandardOpenOption.WRITE;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import jeus.store.StoreConnection;
import jeus.store.StoreException;
import jeus.store.StoreRecoveryListener;
import jeus.store.StoreRid;

/**
 * A store that keeps each record in a file of its own, named by its
 * record number, under the base directory, so records outlive the process.
 */
public class JournalStore {
	private static final String SUFFIX = ".rec";

	private final Path dir;
	private final AtomicLong nextRecord = new AtomicLong();
	private final AtomicInteger connections = new AtomicInteger();
	private final List<Long> foundOnStart = new ArrayList<Long>();

	public JournalStore(JournalStoreConfig config) {
		this.dir = Paths.get(config.getBaseDir());
	}

	/**
	 * Finds the records already under the base directory; new records are numbered after them.
	 */
	public void start() throws StoreException {
		try {
			Files.createDirectories(dir);
			try (Stream<Path> files = Files.list(dir)) {
				files.map(file -> file.getFileName().toString()).filter(name -> name.matches("\\d+\\" + SUFFIX))
						.forEach(name -> foundOnStart.add(Long.parseLong(name.substring(0, name.length() - SUFFIX.length()))));
			}
		} catch (IOException e) {
			throw new StoreException("Cannot start the journal store in " + dir, e);
		}
		Collections.sort(foundOnStart);
		nextRecord.set(foundOnStart.isEmpty() ? 0 : foundOnStart.get(foundOnStart.size() - 1) + 1);
	}

	public StoreConnection createConnection(String name) {
		connections.incrementAndGet();
		return new Connection();
	}

	public int getTotalConnectionCount() {
		return connections.get();
	}

	/**
	 * Nothing stays open between operations, so there is nothing to release.
	 */
	public void close() throws StoreException {
	}

	private Path file(StoreRid rid) throws StoreException {
		if (!(rid instanceof Record)) {
			throw new StoreException("Not a record of this store: " + rid);
		}
		return dir.resolve(((Record) rid).number + SUFFIX);
	}

	private static final class Record implements StoreRid {
		final long number;

		Record(long number) {
			this.number = number;
		}

		public String toString() {
			return "record " + number;
		}
	}

	private final class Connection implements StoreConnection {

		public void registerRecoveryListener(StoreRecoveryListener listener) throws StoreException {
			for (long number : foundOnStart) {
				Record record = new Record(number);
				try {
					listener.recovered(record, ByteBuffer.wrap(Files.readAllBytes(file(record))));
				} catch (NoSuchFileException deletedSinceStart) {
				} catch (IOException e) {
					throw new StoreException("Cannot read " + record, e);
				}
			}
		}

		public StoreRid insert(boolean sync, boolean unused, ByteBuffer... data) throws StoreException {
			Record record = new Record(nextRecord.getAndIncrement());
			try (FileChannel channel = FileChannel.open(file(record), CREATE_NEW, WRITE)) {
				for (ByteBuffer buffer : data) {
					ByteBuffer bytes = buffer.duplicate();
					while (bytes.hasRemaining()) {
						channel.write(bytes);
					}
				}
				if (sync) {
					channel.force(true);
				}
			} catch (IOException e) {
				throw new StoreException("Cannot write " + record, e);
			}
			return record;
		}

		public void delete(StoreRid rid) throws StoreException {
			try {
				Files.deleteIfExists(file(rid));
			} catch (IOException e) {
				throw new StoreException("Cannot delete " + rid, e);
			}
		}

		public void batchDelete(StoreRid[] rids) throws StoreException {
			for (StoreRid rid : rids) {
				delete(rid);
			}
		}

		public ByteBuffer read(StoreRid rid) throws StoreException {
			try {
				return ByteBuffer.wrap(Files.readAllBytes(file(rid)));
			} catch (IOException e) {
				throw new StoreException("Cannot read " + rid, e);
			}
		}

		public void close() {
			connections.decrementAndGet();
		}
	}
}
