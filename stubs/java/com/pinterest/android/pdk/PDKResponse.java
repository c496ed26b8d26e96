// Stands in for the Pinterest SDK's PDKResponse (com.pinterest.android.pdk): what a request
// answered, and the boards when it listed them.
package com.pinterest.android.pdk;

import java.util.ArrayList;
import java.util.List;

public class PDKResponse {

    private final Object data;
    private final List<PDKBoard> boardList;

    public PDKResponse(Object data, List<PDKBoard> boardList) {
        this.data = data;
        this.boardList = new ArrayList<PDKBoard>(boardList);
    }

    public Object getData() {
        return data;
    }

    public List<PDKBoard> getBoardList() {
        return boardList;
    }
}
