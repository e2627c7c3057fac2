/*
 * Comparator for File objects that puts the most recently modified files first.
 */
package app.ui.callbacks;

import java.io.File;
import java.util.Comparator;

// 定义一个用于比较 File 对象的比较器，根据文件的修改时间进行排序
public final class FileModifiedComparator implements Comparator {
    public final int mode;
    public FileModifiedComparator(int mode) {
        this.mode = mode;
    }

    /**
     * 比较两个 File 对象的修改时间
     */
    @Override
    public final int compare(Object o1, Object o2) {
        // Mode 0 and every other mode run the same comparison, so mode does not change the order.
        // Elements that are not File throw ClassCastException.
        switch (this.mode){
            case 0: {
                File file1 = (File) o1;
                File file2 = (File) o2;

                // The arguments are swapped: for a modified at 2000 and b at 1000 this returns
                // Long.compare(1000, 2000), a negative value, so a sorts first. Equal times give
                // 0.
                return Long.compare(file2.lastModified(), file1.lastModified());
            }
            default: {
                File file1 = (File) o1;
                File file2 = (File) o2;

                return Long.compare(file2.lastModified(), file1.lastModified());
            }
        }
    }
}
