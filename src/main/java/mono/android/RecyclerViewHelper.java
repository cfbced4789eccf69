/*
 * Builds with ASM, as class file bytes, an adapter class extending the support
 * RecyclerView.Adapter and a nested view holder class extending RecyclerView.ViewHolder. The
 * adapter reports ITEM_COUNT items, creates each holder around a new TextView made from the
 * parent's context, and binds a row by setting its text to "Item " plus the position.
 */
package mono.android;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Generates the adapter that the renderer gives a RecyclerView, and its view holder. They extend
 * the support library's RecyclerView.Adapter and RecyclerView.ViewHolder, which the project's
 * libraries bring, so they can only be made once those are known: as bytes, for the class loader.
 * The adapter shows ITEM_COUNT text rows, "Item 0", "Item 1" and so on.
 */
public class RecyclerViewHelper implements Opcodes {
	static final int ITEM_COUNT = 10;
	static final String ADAPTER = "com/android/layoutlib/bridge/android/support/Adapter";
	static final String VIEW_HOLDER = ADAPTER + "$ViewHolder";
	static final String SUPPORT_ADAPTER = "android/support/v7/widget/RecyclerView$Adapter";
	static final String SUPPORT_VIEW_HOLDER = "android/support/v7/widget/RecyclerView$ViewHolder";
	static final String TEXT_VIEW = "android/widget/TextView";

	public static byte[] getAdapterClass()
	{
		// COMPUTE_MAXS makes ASM work out stack and local sizes, so the visitMaxs(0, 0) calls
		// below are only placeholders.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(V1_6, ACC_PUBLIC | ACC_SUPER, ADAPTER, null, SUPPORT_ADAPTER, null);
		// Records ViewHolder as a public static member of the adapter; getViewHolder writes the
		// same entry so both classes agree.
		cw.visitInnerClass(VIEW_HOLDER, ADAPTER, "ViewHolder", ACC_PUBLIC | ACC_STATIC);

		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESPECIAL, SUPPORT_ADAPTER, "<init>", "()V", false);
		mv.visitInsn(RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();

		mv = cw.visitMethod(ACC_PUBLIC, "getItemCount", "()I", null, null);
		// BIPUSH takes a signed byte, so ITEM_COUNT must stay within -128 to 127 for this
		// instruction.
		mv.visitIntInsn(BIPUSH, ITEM_COUNT);
		mv.visitInsn(IRETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();

		// new ViewHolder(new TextView(parent.getContext()))
		mv = cw.visitMethod(ACC_PUBLIC, "onCreateViewHolder", "(Landroid/view/ViewGroup;I)L" + SUPPORT_VIEW_HOLDER + ";", null, null);
		// Stack: holder, holder, TextView, TextView, parent, then context; the TextView
		// constructor consumes a TextView and the context, the holder constructor consumes a
		// holder and the TextView, and the remaining holder is returned.
		mv.visitTypeInsn(NEW, VIEW_HOLDER);
		mv.visitInsn(DUP);
		mv.visitTypeInsn(NEW, TEXT_VIEW);
		mv.visitInsn(DUP);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitMethodInsn(INVOKEVIRTUAL, "android/view/ViewGroup", "getContext", "()Landroid/content/Context;", false);
		mv.visitMethodInsn(INVOKESPECIAL, TEXT_VIEW, "<init>", "(Landroid/content/Context;)V", false);
		mv.visitMethodInsn(INVOKESPECIAL, VIEW_HOLDER, "<init>", "(Landroid/view/View;)V", false);
		mv.visitInsn(ARETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();

		// ((TextView) holder.itemView).setText("Item " + position)
		mv = cw.visitMethod(ACC_PUBLIC, "onBindViewHolder", "(L" + SUPPORT_VIEW_HOLDER + ";I)V", null, null);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitFieldInsn(GETFIELD, SUPPORT_VIEW_HOLDER, "itemView", "Landroid/view/View;");
		// The cast holds because onCreateViewHolder puts a TextView in every holder's itemView.
		mv.visitTypeInsn(CHECKCAST, TEXT_VIEW);
		mv.visitTypeInsn(NEW, "java/lang/StringBuilder");
		mv.visitInsn(DUP);
		// For position 3 the builder yields "Item 3"; the TextView stays beneath it on the stack
		// as the receiver of setText.
		mv.visitLdcInsn("Item ");
		mv.visitMethodInsn(INVOKESPECIAL, "java/lang/StringBuilder", "<init>", "(Ljava/lang/String;)V", false);
		mv.visitVarInsn(ILOAD, 2);
		mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/StringBuilder", "append", "(I)Ljava/lang/StringBuilder;", false);
		mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/StringBuilder", "toString", "()Ljava/lang/String;", false);
		mv.visitMethodInsn(INVOKEVIRTUAL, TEXT_VIEW, "setText", "(Ljava/lang/CharSequence;)V", false);
		mv.visitInsn(RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();

		cw.visitEnd();
		return cw.toByteArray();
	}

	public static byte[] getViewHolder()
	{
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(V1_6, ACC_PUBLIC | ACC_SUPER, VIEW_HOLDER, null, SUPPORT_VIEW_HOLDER, null);
		cw.visitInnerClass(VIEW_HOLDER, ADAPTER, "ViewHolder", ACC_PUBLIC | ACC_STATIC);

		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "(Landroid/view/View;)V", null, null);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 1);
		// Passes the item view straight to the support ViewHolder constructor; this is the
		// constructor the adapter's onCreateViewHolder calls.
		mv.visitMethodInsn(INVOKESPECIAL, SUPPORT_VIEW_HOLDER, "<init>", "(Landroid/view/View;)V", false);
		mv.visitInsn(RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();

		cw.visitEnd();
		return cw.toByteArray();
	}
}
