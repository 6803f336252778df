{"articles":{"tstamp":1712210000,"range":1209600,"results":[
{"title":"Strong earthquake shakes eastern Taiwan","url":"https://news.example.org/taiwan-quake","image":"https://news.example.org/img/taiwan.jpg","imageCaption":"Hualien","category":2,"sourceId":5,"publishedAt":"2024-04-03T01:30:00Z","body":"A magnitude 7.4 earthquake struck near Hualien on Wednesday morning.","source":{"name":"Example News"},"extId":"n-1001","language":"en"},
{"title":"Lava lake returns at Kilauea summit","url":"https://news.example.org/kilauea","image":"https://news.example.org/img/kilauea.jpg","category":1,"sourceId":5,"publishedAt":"2024-04-02T18:00:00Z","body":"Observers report renewed activity inside Halemaumau crater.","source":{"domain":"news.example.org"},"extId":"n-1002","language":"en"}
]}}
