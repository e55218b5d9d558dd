/*
 * Runs BookService against a real Elasticsearch node that starts once per test class, and reloads
 * four books before each test. The tests check saving, lookups, counts, sorted searches, paging
 * and removal. The helper query builds a price range search sorted by price, and ids reduces the
 * results to their ids so their order can be compared.
 */
package com.jl;

import static org.elasticsearch.index.query.QueryBuilders.rangeQuery;
import static org.elasticsearch.search.sort.SortBuilders.fieldSort;
import static org.elasticsearch.search.sort.SortOrder.ASC;
import static org.elasticsearch.search.sort.SortOrder.DESC;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.transport.Netty4Plugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Page;
import org.springframework.data.elasticsearch.core.query.NativeSearchQuery;
import org.springframework.data.elasticsearch.core.query.NativeSearchQueryBuilder;

@SpringBootTest
class JLElasticsearchServiceImplTest {

    @Autowired
    private BookService bookService;

    // A real Elasticsearch node in this JVM, serving HTTP on localhost:9200.
    @BeforeAll
    static void startNode() throws Exception {
        // Set before the node starts, so Log4j uses this context factory once logging begins.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.core.impl.Log4jContextFactory");
        // Node data goes under target/es, single-node discovery lets the node form a cluster
        // alone, and the disabled disk threshold keeps shards allocatable on a nearly full disk.
        Settings settings = Settings.builder().put("path.home", "target/es").put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false).build();
        // The empty anonymous subclass reaches the protected constructor that takes plugins;
        // Netty4 supplies HTTP, and "test" is the default node name.
        new Node(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "test"),
                Arrays.asList(Netty4Plugin.class, ReindexPlugin.class), true) {
        }.start();
    }

    @BeforeEach
    void store() {
        // Clearing first keeps books saved by earlier tests out; the prices are n1=3, n2=1, n3=2,
        // n4=4.
        bookService.remove();
        bookService.save(Arrays.asList(new Book("n1", 3), new Book("n2", 1), new Book("n3", 2), new Book("n4", 4)));
    }

    private static NativeSearchQuery query(int minPrice, SortOrder order) {
        return new NativeSearchQueryBuilder().withQuery(rangeQuery("price").gte(minPrice))
                .withSort(fieldSort("price").order(order)).build();
    }

    private static List<String> ids(List<Book> books) {
        return books.stream().map(book -> book.id).collect(Collectors.toList());
    }

    @Test
    void save() {
        Book book = new Book("n5", 5);
        assertSame(book, bookService.save(book));
        // The four stored books plus n5 all have a price of at least 0.
        assertEquals(5, bookService.count(query(0, ASC)));
    }

    @Test
    void findById() {
        assertTrue(bookService.existsById("n2"));
        assertFalse(bookService.existsById("n9"));
        assertEquals(1, bookService.getById("n2").price);
        assertNull(bookService.getById("n9"));
    }

    @Test
    void count() {
        assertEquals(3, bookService.count(query(2, ASC)));
    }

    @Test
    void search() {
        // Descending by price gives n4 (4), n1 (3), n3 (2).
        assertEquals(Arrays.asList("n4", "n1", "n3"), ids(bookService.list(query(2, DESC))));
        // get returns the first hit, here the cheapest book; when no price reaches 9 it returns
        // null.
        assertEquals("n2", bookService.get(query(0, ASC)).id);
        assertNull(bookService.get(query(9, ASC)));
    }

    @Test
    void page() {
        Page<Book> page = bookService.page(query(2, DESC), 1, 1);
        // With one book per page, page index 1, counting from 0, holds the second of n4, n1, n3.
        assertEquals(Arrays.asList("n1"), ids(page.getContent()));
        assertEquals(3, page.getTotalElements());
    }

    @Test
    void remove() {
        bookService.remove("n1");
        bookService.remove(Arrays.asList("n2", "n3"));
        assertEquals(Arrays.asList("n4"), ids(bookService.list(query(0, ASC))));
        // The remove with no arguments empties the index.
        bookService.remove();
        assertEquals(0, bookService.count(query(0, ASC)));
    }

}
