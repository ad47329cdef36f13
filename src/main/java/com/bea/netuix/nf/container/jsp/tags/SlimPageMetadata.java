package com.bea.netuix.nf.container.jsp.tags;

import com.bea.netuix.nf.UIControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The control tree of a page, kept Java-serialized.
 */
public class SlimPageMetadata {
  /**
   * Kept beside the bytes. Changes to this object are not seen by readRoot.
   */
  final UIControl root;
  private byte[] serializedRoot;

  /**
   * Serializes at once, so every control and every property value in the tree must be Serializable
   * or the constructor throws.
   */
  public SlimPageMetadata(UIControl root) throws IOException {
    this.root = root;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(root);
    out.close();
    serializedRoot = bytes.toByteArray();
  }

  /** @return a new copy of the tree, read back from its serialized form */
  UIControl readRoot() {
    try {
      // Every call returns a new independent copy. Read failures become IllegalStateException.
      return (UIControl) new ObjectInputStream(new ByteArrayInputStream(serializedRoot)).readObject();
    } catch (Exception e) {
      throw new IllegalStateException("Can't read the serialized control tree: " + e);
    }
  }
}
