// Stand-in for the in-app purchase library's ConsumeData (net.zalvovan.m.billing.raven.refer): billing is not
// rebuilt. The transaction ids to consume, read from the game's text (a list or a JSON array of ids).
package net.zalvovan.m.billing.raven.refer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsumeData {
    private final List<Long> transactionIds = new ArrayList<>();

    public ConsumeData(boolean success, String transactionIds) {
        Matcher matcher = Pattern.compile("\\d+").matcher(transactionIds);
        while (matcher.find()) {
            this.transactionIds.add(Long.parseLong(matcher.group()));
        }
    }

    public Collection<Long> getConsumeData() {
        return transactionIds;
    }
}
