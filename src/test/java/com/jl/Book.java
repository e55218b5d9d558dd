/*
 * Elasticsearch document stored in index "book", keyed by id, with an integer price that the tests
 * filter and sort on.
 */
package com.jl;

import org.springframework.data.annotation.Id;
import org.springframework.data.elasticsearch.annotations.Document;

@Document(indexName = "book")
public class Book {

    @Id
    public String id;

    public int price;

    public Book(String id, int price) {
        this.id = id;
        this.price = price;
    }

}
