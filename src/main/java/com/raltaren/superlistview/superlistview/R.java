package com.raltaren.superlistview.superlistview;

public final class R {

    public static final class attr {
        public static final int supergv__columns = 2130772250;
        public static final int supergv__horizontalSpacing = 2130772252;
        public static final int supergv__verticalSpacing = 2130772251;
        public static final int superlv__empty = 2130772254;
        public static final int superlv__listClipToPadding = 2130772259;
        public static final int superlv__listDivider = 2130772257;
        public static final int superlv__listDividerHeight = 2130772258;
        public static final int superlv__listPadding = 2130772260;
        public static final int superlv__listPaddingBottom = 2130772262;
        public static final int superlv__listPaddingLeft = 2130772263;
        public static final int superlv__listPaddingRight = 2130772264;
        public static final int superlv__listPaddingTop = 2130772261;
        public static final int superlv__listSelector = 2130772253;
        public static final int superlv__moreProgress = 2130772255;
        public static final int superlv__progress = 2130772256;
        public static final int superlv__scrollbarStyle = 2130772265;
        public static final int superlv_mainLayoutID = 2130772266;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837710;
    }

    public static final class id {
        public static final int empty = 2131689876;
        public static final int insideInset = 2131689532;
        public static final int insideOverlay = 2131689533;
        public static final int more_progress = 2131689877;
        public static final int outsideInset = 2131689534;
        public static final int outsideOverlay = 2131689535;
        public static final int ptr_layout = 2131689875;
    }

    public static final class layout {
        public static final int view_more_progress = 2130903151;
        public static final int view_progress = 2130903152;
        public static final int view_progress_gridview = 2130903153;
        public static final int view_progress_listview = 2130903154;
    }

    public static final class string {
        public static final int app_name = 2131165331;
    }

    public static final class styleable {
        public static final int[] supergridview = {2130772250, 2130772251, 2130772252};
        public static final int supergridview_supergv__columns = 0;
        public static final int supergridview_supergv__verticalSpacing = 1;
        public static final int supergridview_supergv__horizontalSpacing = 2;
        public static final int[] superlistview = {2130772253, 2130772254, 2130772255, 2130772256, 2130772257, 2130772258, 2130772259, 2130772260, 2130772261, 2130772262, 2130772263, 2130772264, 2130772265, 2130772266};
        public static final int superlistview_superlv__listSelector = 0;
        public static final int superlistview_superlv__empty = 1;
        public static final int superlistview_superlv__moreProgress = 2;
        public static final int superlistview_superlv__progress = 3;
        public static final int superlistview_superlv__listDivider = 4;
        public static final int superlistview_superlv__listDividerHeight = 5;
        public static final int superlistview_superlv__listClipToPadding = 6;
        public static final int superlistview_superlv__listPadding = 7;
        public static final int superlistview_superlv__listPaddingTop = 8;
        public static final int superlistview_superlv__listPaddingBottom = 9;
        public static final int superlistview_superlv__listPaddingLeft = 10;
        public static final int superlistview_superlv__listPaddingRight = 11;
        public static final int superlistview_superlv__scrollbarStyle = 12;
        public static final int superlistview_superlv_mainLayoutID = 13;
    }
}
