package oracle.ml;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.json.common.Configuration;

import org.bson.RawBsonDocument;
import org.bson.io.BsonInputMark;
import org.bson.io.ByteBufferBsonInput;

/**
 * Info for a MongoDB MSG operation.
 */
public class MongoOpMsg extends MongoOp
{
  private int flags = 0;
  private ArrayList<MongoMsgSection> sections = new ArrayList<>();

  /**
   * Gets the operation type.
   */
  @Override
  public OpType getType()
  {
    // Flag bit 0 says a CRC-32C checksum trails the message; bit 1 is moreToCome.
    return OpType.MSG;
  }

  /**
   * Returns the "more flag" for this operation.
   * @return The "more flag" boolean.
   */
  public boolean hasMoreToCome()
  {
    // Bit 1 of the flags is moreToCome.
    return (flags & 2) != 0;
  }

  public int getFlags()
  {
    return flags;
  }

  public void setFlags(int flags)
  {
    this.flags = flags;
  }

  /**
   * Returns all sections for this operation.
   * @return A list with all sections (instances of MongoMsgSection) for this operation.
   */
  public List<MongoMsgSection> getSections()
  {
    // Read-only view of the list; the sections and their document lists stay mutable.
    return Collections.unmodifiableList(sections);
  }

  /**
   * Creates a Kind=0 section and adds it to the list of sections.
   * @return A new section instance.
   */
  public MongoMsgSection createSection()
  {
    // Any change to the sections invalidates the cached size.
    size = -1;
    MongoMsgSection sect = new MongoMsgSection();
    sections.add(sect);
    return sect;
  }

  /**
   * Creates a Kind=1 section with the given name and adds it to the list of sections.
   * @param name The section name.
   * @return A new section instance.
   */
  public MongoMsgSection createSection(String name)
  {
    size = -1;
    MongoMsgSection sect = new MongoMsgSection(name);
    sections.add(sect);
    return sect;
  }

  @Override
  void read(ByteBufferBsonInput in)
  {
    int flags = in.readInt32();
    boolean checksumPresent = (flags & 1) != 0;

    setFlags(flags);

    while (in.hasRemaining())
    {
      if (checksumPresent)
      {
        // Peeks at 4 bytes: if nothing follows them they are the checksum, otherwise the mark
        // rewinds and they are read as a section.
        BsonInputMark mark = in.getMark(4);
        in.skip(4);
        if (!in.hasRemaining())
        {
          // The checksum is at the end. Ignore it.
          return;
        }

        mark.reset();
      }

      // The kind is read as an unsigned byte.
      int kind = in.readByte() & 0xff;
      switch (kind)
      {
      case 0:
        // A kind-0 section holds exactly one document; each one read makes its own section.
        createSection().addDocument(readDocument(in));
        continue;

      case 1:
        // The section size counts itself, the name with its zero byte, and the documents. Example:
        // name "documents" (10 bytes with terminator) and two 20-byte documents give 54; after
        // subtracting 4 and 10, 40 bytes remain for documents.
        int nbytes = in.readInt32();
        int startPos = in.getPosition();
        String sectionName = in.readCString();
        MongoMsgSection sect = createSection(sectionName);
        nbytes -= 4;
        nbytes -= in.getPosition() - startPos;

        while (nbytes > 0)
        {
          byte[] raw = readDocumentBytes(in);
          sect.addDocument(new RawBsonDocument(raw));
          nbytes -= raw.length;
        }
        break;

      default:
        // Any other kind rejects the whole message.
        throw new UnsupportedOperationException();
      }
    }
  }

  /**
   * Merges the sections of another OP_MSG response into this one.
   * This allows the creating of a response body larger than a single message.
   * @param fromMsg The message whose data will be merged into this message.
   * @return true on successful merge, or false otherwise.
   */
  public boolean merge(MongoOpMsg fromMsg)
  {
    // Returns false as soon as a kind-0 section exists on both sides; sections of fromMsg handled
    // before that point stay merged. Documents are added by reference, not copied.
    for (MongoMsgSection newsect : fromMsg.sections)
    {
      MongoMsgSection section = null;
      for (int i = 0; i < sections.size(); ++i)
      {
        section = sections.get(i);
        if (section.kind == newsect.kind)
        {
          if (section.kind == 0)
            return false;  // cannot merge multiple kind-0 sections
          // Kind-1 sections match by name; the first matching section receives the documents.
          if (section.name == newsect.name ||
              section.name.equals(newsect.name))
            break;  // found a section with the same kind and name
        }

        // cannot use this section
        section = null;
      }

      if (section == null)
      {
        // The current body doesn't have a section to merge with.
        // Create it.
        if (newsect.kind == 0)
          section = createSection();
        else
          section = createSection(newsect.name);
      }

      // New documents change the size, so the cache is cleared.
      size = -1;
      for (RawBsonDocument doc : newsect.getDocuments())
      {
        section.addDocument(doc);
      }
    }

    return true;
  }

  @Override
  public void reset()
  {
    super.reset();
    flags = 0;
    sections.clear();
  }

  @Override
  public int size()
  {
    if (size == -1)
    {
      // 16 header bytes plus 4 flag bytes, then per section 1 kind byte. Example: one kind-0
      // section with a 30-byte document gives 16 + 4 + 1 + 30 = 51.
      size = MongoOp.HEADER_SIZE + 4;
      for (MongoMsgSection section : sections)
      {
        int kind = section.getKind();
        ++size;
        if (kind == 1)
        {
          // Kind-1 sections add their 4-byte size and the name with its zero byte.
          size += 4;  // section size
          size += section.getNameBytes().length + 1;
        }

        // add size of each document
        for (RawBsonDocument doc : section.getDocuments())
        {
          // The buffer limit is the document's full byte length.
          size += doc.getByteBuffer().limit();
        }
      }
    }

    return size;
  }

  /**
   * Gets the first group of documents in this
   * operation (ie, the first section).
   * @return The first group. Can be null if there are no sections.
   */
  public List<RawBsonDocument> getReplyDocuments()
  {
    // The returned list is live: changes to it change the message.
    return sections.isEmpty() ? null : sections.get(0).getDocuments();
  }

  public static class MongoMsgSection
  {
    final String name;
    final int kind;
    private final ArrayList<RawBsonDocument> documents;

    /**
     * Capacity hints: 1 document for kind 0, 10 for kind 1.
     */
    private MongoMsgSection(String name, int kind)
    {
      int num = (kind == 0) ? 1 : 10;
      this.kind = kind;
      this.name = name;
      this.documents = new ArrayList<RawBsonDocument>(num);
    }

    private MongoMsgSection(String name)
    {
      int num = 10;
      this.kind = 1;
      this.name = name;
      this.documents = new ArrayList<RawBsonDocument>(num);
    }

    private MongoMsgSection()
    {
      int num = 1;
      this.kind = 0;
      this.name = null;
      this.documents = new ArrayList<RawBsonDocument>(num);
    }

    public int getKind()
    {
      return kind;
    }

    /**
     * Only for kind-1 sections; kind-0 sections have a null name.
     */
    public byte[] getNameBytes()
    {
      return name.getBytes(Configuration.DEFAULT_CHARSET);
    }

    String getName()
    {
      return name;
    }

    void addDocument(RawBsonDocument doc)
    {
      documents.add(doc);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<RawBsonDocument> getDocuments()
    {
      return documents;
    }
  }

  @Override
  public void toString(StringBuilder sb)
  {
    sb.append("MSG\n");
    super.toString(sb);
    sb.append("  flags = " + Integer.toString(flags) + "\n");
    for (MongoMsgSection sect : sections)
    {
      if (sect.name != null)
      {
        sb.append("  section(" + sect.name + ")\n");
      }
      else
      {
        sb.append("  section()\n");
      }

      if (sect.documents.size() > 0)
      {
        sb.append("[\n");
        for (RawBsonDocument doc : sect.documents)
        {
          sb.append(doc.toString());
          sb.append("\n");
        }

        sb.append("]\n");
      }
    }
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder(100);
    toString(sb);
    return sb.toString();
  }

  @Override
  public void serialize(ByteBuffer output)
  {
    // The output must have at least size() bytes remaining; the header length comes from size().
    writeHeader(output);

    // Write the flags field
    output.putInt(0);

    // Write all the sections
    for (MongoMsgSection section : getSections())
    {
      int kind = section.getKind();
      output.put((byte) kind);

      if (kind == 1)
      {
        // Section with name
        byte[] name = section.getNameBytes();
        // the size field itself, plus room for trailing zero-byte
        int size = 4 + name.length + 1;

        // calculate reply document size
        for (RawBsonDocument doc : section.getDocuments())
        {
          size += doc.getByteBuffer().limit();
        }

        output.putInt(size);
        output.put(name);
        output.put((byte) 0);  // zero terminator
      }

      for (RawBsonDocument doc : section.getDocuments())
      {
        // Writes the document's remaining bytes and advances the output position.
        output.put(doc.getByteBuffer().asNIO());
      }
    }
  }
}
